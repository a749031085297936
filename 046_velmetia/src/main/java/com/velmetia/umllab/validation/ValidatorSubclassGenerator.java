package com.velmetia.umllab.validation;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.emf.ecore.EValidator;
import org.eclipse.uml2.uml.util.UMLValidator;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Generates subclasses of {@link ConfigurableUMLValidator}s whose validation
 * methods first call {@link ConfigurableUMLValidator#isEnabled(String, Map)}
 * with the method's name. If the rule is not enabled, the call returns true
 * immediately; otherwise the super method is invoked.
 */
public class ValidatorSubclassGenerator
{

	/**
	 * Maps each base class to its generated subclass, or to Object.class after a failed attempt.
	 * Weak keys let unloaded classes drop out. Guarded by locking the map itself.
	 */
	private static final Map<Class<?>, Class<?>> generatedClassCache = new WeakHashMap<Class<?>, Class<?>>();

	/**
	 * Generates a subclass of the specified <code>validatorClass</code>, and
	 * creates an instance of it.
	 * 
	 * @param <T>
	 *            the parameter type
	 * @param validatorClass
	 *            the super class
	 * @return an instance of a dynamically generated subclass
	 * 
	 * @throws ClassNotFoundException
	 *             if any error occurs while generating the subclass
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ConfigurableUMLValidator> T createValidator(Class<T> validatorClass) throws ClassNotFoundException
	{
		Class<? extends T> generatedClass = generateSubclass(validatorClass);
		// The cast checks that the generated class really extends T.
		return generatedClass.cast(instantiate(generatedClass));
	}

	@SuppressWarnings("unchecked")
	protected static <T> T instantiate(Class<T> clazz)
	{
		try
		{
			// Relies on the public no-argument constructor that writeConstructor emits.
			return clazz.newInstance();
		} catch (InstantiationException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof Error)
			{
				throw (Error) cause;
			} else
			{
				throw (RuntimeException) cause;
			}
		} catch (IllegalAccessException e)
		{
			throw new UnsupportedOperationException(e);
		}
	}

	/**
	 * Generates (once per validator class) a subclass of the given validator
	 * whose validation methods check whether the rule is enabled before
	 * delegating to the super method.
	 * 
	 * @param <T>
	 *            the type of validator being produced
	 * @param validatorClass
	 *            the super class
	 * @return the dynamically generated subclass
	 * 
	 * @throws ClassNotFoundException
	 *             if any error occurs while generating the subclass, or a
	 *             previous attempt for the same class failed
	 */
	public static <T extends ConfigurableUMLValidator> Class<? extends T> generateSubclass(final Class<T> validatorClass) throws ClassNotFoundException
	{
		int modifiers = validatorClass.getModifiers();

		// An abstract base could not be instantiated and a final one cannot be extended. The
		// subclass is defined in its own loader, hence its own runtime package, so only a public
		// base is accessible to it.
		if (Modifier.isAbstract(modifiers))
		{
			throw new IllegalArgumentException("Unsupported modifier: abstract");
		}

		if (Modifier.isFinal(modifiers))
		{
			throw new IllegalArgumentException("Unsupported modifier: final");
		}

		if (!Modifier.isPublic(modifiers))
		{
			throw new IllegalArgumentException("Unsupported visibility: not public");
		}

		Class<?> result;
		// Lookup and generation share one lock, so concurrent callers generate each class at most
		// once.
		synchronized (generatedClassCache)
		{
			result = generatedClassCache.get(validatorClass);
			if (result == null)
			{
				// if an exception occurs in class generation, we mark the slot
				// as "in use", so that the caller will know it failed
				generatedClassCache.put(validatorClass, Object.class);
				ClassLoader parent = validatorClass.getClassLoader();
				// One loader per base class; it delegates to the base's loader and defines only
				// the synthetic name itself.
				ClassLoader loader = new ClassLoader(parent)
				{
					final String targetName = syntheticClassName(validatorClass.getName());

					@Override
					protected Class<?> findClass(String name) throws ClassNotFoundException
					{
						// Called only after the parent loader failed to find the name.
						return targetName.equals(name) ? defineSyntheticClass() : super.findClass(name);
					}

					private Class<?> defineSyntheticClass() throws ClassNotFoundException
					{
						byte[] classData;
						try
						{
							classData = generateSubclassBytes(validatorClass);
						} catch (IOException e)
						{
							throw new ClassNotFoundException("Error creating synthetic subclass of " + validatorClass.getName(), e);
						}

						try
						{
							return defineClass(targetName, classData, 0, classData.length);
						} catch (Exception e)
						{
							throw new ClassNotFoundException("Error defining synthetic subclass of " + validatorClass.getName(), e);
						}
					}
				};

				try
				{
					result = loader.loadClass(syntheticClassName(validatorClass.getName()));
				} catch (LinkageError e)
				{
					throw new ClassNotFoundException("Unable to load synthetic subclass of " + validatorClass.getName(), e);
				}

				generatedClassCache.put(validatorClass, result);
				generatedClassCache.put(result, result);
			} else if (result == Object.class)
			{
				// A failed attempt is never retried while the base class stays in the map.
				throw new ClassNotFoundException("Unable to create synthetic subclass of " + validatorClass.getName() + ": previous errors");
			}
		}

		return result.asSubclass(validatorClass);
	}

	static byte[] generateSubclassBytes(Class<?> base) throws IOException
	{
		// COMPUTE_FRAMES also computes max stack and locals, so the zero sizes passed to visitMaxs
		// are replaced.
		ClassWriter result = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
		GenerationState state = new GenerationState();

		try
		{
			// iterate the super class chain and wrap all validation methods
			for (Class<?> superClass = base; superClass != null; superClass = superClass.getSuperclass())
			{
				ClassReader reader = readClassFile(superClass);
				state.superClass = superClass;
				// In classes that fail this test, methods are only recorded as seen, so an
				// override there keeps the method from being wrapped.
				state.generateDelegates = isValidatorClass(superClass);

				visitClass(state, reader, result);
			}

			// The class is ended once, after every superclass; DelegatingClassVisitor.visitEnd
			// does nothing so that per-class ends do not close it.
			result.visitEnd();
		} catch (Throwable t)
		{
			t.printStackTrace();
			throw new IOException("Error generating subclass of " + base.getName(), t);
		}

		return result.toByteArray();
	}

	private static ClassReader readClassFile(Class<?> clazz) throws IOException
	{
		ClassLoader loader = clazz.getClassLoader();
		// Bootstrap classes have a null loader; ClassReader(String) then reads through the system
		// class loader.
		if (loader == null)
		{
			return new ClassReader(clazz.getName());
		}

		// The class's own loader can find class files that the system loader cannot see.
		InputStream classFile = loader.getResourceAsStream(clazz.getName().replace('.', '/') + ".class");
		if (classFile == null)
		{
			return new ClassReader(clazz.getName());
		}

		try
		{
			return new ClassReader(classFile);
		} finally
		{
			classFile.close();
		}
	}

	static boolean isValidatorClass(Class<?> clazz)
	{
		return (clazz == UMLValidator.class) || (EValidator.class.isAssignableFrom(clazz) && !UMLValidator.class.isAssignableFrom(clazz));
	}

	static boolean isValidationMethod(Class<?> superClass, int access, String name)
	{
		// Non-public methods are never wrapped. Plain validate, the EValidator entry point, is
		// excluded, so only rule methods are gated.
		if ((access & Modifier.PUBLIC) == 0)
		{
			return false;
		}

		if (name != null && name.startsWith("validate") && !"validate".equals(name))
		{
			return true;
		}

		return false;
	}

	static String syntheticClassName(String baseName)
	{
		// Keeps the base's package and works for dotted and slashed names alike, e.g.
		// a.b.MyValidator becomes a.b.MyValidator__Gen_Configurable.
		return baseName + "__Gen_Configurable";
	}

	static void visitClass(GenerationState state, ClassReader reader, ClassWriter writer)
	{
		reader.accept(new DelegatingClassVisitor(state, writer), 0);
	}

	/**
	 * State shared across the visits of one hierarchy; syntheticName stays null until the base
	 * class is visited.
	 */
	static final class GenerationState
	{
		final Set<String> seenSignatures = new HashSet<String>();

		String syntheticName;

		String superName;

		Class<?> superClass;

		/**
		 * True while visiting the base, then set again for each superclass.
		 */
		boolean samePackage = true;

		boolean generateDelegates = false;

		GenerationState()
		{
			super();
		}
	}

	static final class DelegatingClassVisitor extends ClassVisitor implements Opcodes
	{
		private final GenerationState state;

		private final ClassWriter writer;

		DelegatingClassVisitor(GenerationState state, ClassWriter writer)
		{
			super(Opcodes.ASM4);

			this.state = state;
			this.writer = writer;
		}

		public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
		{
			// emit version and class name and super only for the first,
			// sub class
			if (state.syntheticName == null)
			{
				state.syntheticName = syntheticClassName(name);
				state.superName = name;

				// The generated class is final, extends the base and declares no interfaces of its
				// own; ACC_SUPER gives invokespecial its usual superclass semantics.
				writer.visit(version, access | ACC_FINAL | ACC_SUPER, state.syntheticName, signature, name, null);
				// Only a no-argument constructor is emitted, so the base needs one.
				writeConstructor(writer, state.syntheticName, state.superName);
			} else
			{
				// visiting a super class - check whether it shares the
				// package of the generated class
				String pkg = name.substring(0, name.lastIndexOf('/'));
				String syntheticPkg = state.syntheticName.substring(0, state.syntheticName.lastIndexOf('/'));
				state.samePackage = pkg.equals(syntheticPkg);
			}
		}

		public FieldVisitor visitField(int access, String name, String desc, String signature, Object value)
		{
			// Fields are inherited, so none are copied.
			return null;
		}

		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
		{
			// private methods are never overridden
			if ((access & Modifier.PRIVATE) != 0)
			{
				return null;
			} else if (state.samePackage)
			{
				if ((access & Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE) == 0)
				{
					return null;
				}
			}

			if ((access & Modifier.STATIC) != 0)
			{
				// static methods are never inherited
				return null;
			}

			// maintain a set of the signatures of all of the methods we've seen
			String signatureKey = name + desc;
			// The key is name plus descriptor, so overloads stay apart; the most derived
			// declaration wins.
			if (!state.seenSignatures.add(signatureKey))
			{
				// already visited this one
				return null;
			}

			if ((access & ACC_FINAL) != 0)
			{
				// final methods cannot be overridden
				return null;
			}

			// Returning null makes ASM skip the body; only the delegate is written, straight to
			// the writer.
			if (state.generateDelegates && isValidationMethod(state.superClass, access, name))
			{
				writeDelegateMethod(writer, state.syntheticName, state.superName, access, name, desc, signature, exceptions);
			}

			// don't do anything: this is a method that we implement ourself or
			// that we will inherit directly
			return null;
		}

		/**
		 * Emits: if (!isEnabled(name, context)) return true; return super.name(args);
		 */
		private void writeDelegateMethod(ClassWriter writer, String className, String superClassName, int access, String name, String desc, String signature, String[] exceptions)
		{

			Type[] argumentTypes = Type.getArgumentTypes(desc);

			int contextVarIndex = -1;
			// search for the last Map parameter, the validation context
			for (int c = argumentTypes.length - 1; c >= 0; c--)
			{
				// The last Map parameter is taken as the context, e.g. index 2 for (Object,
				// DiagnosticChain, Map).
				if ("Ljava/util/Map;".equals(argumentTypes[c].getDescriptor()))
				{
					contextVarIndex = c;
					break;
				}
			}

			if (contextVarIndex == -1)
			{
				throw new IllegalArgumentException("Incompatible signature - no Map parameter: " + name + desc);
			}

			// for instance methods, the actual slot index starts one higher
			// to account for the receiver, and long and double take two slots
			int contextSlot = 1;
			for (int c = 0; c < contextVarIndex; c++)
			{
				contextSlot += argumentTypes[c].getSize();
			}
			contextVarIndex = contextSlot;

			// Adding ACC_FINAL is safe only because final methods were filtered out before this
			// call.
			MethodVisitor mv = writer.visitMethod(access + ACC_FINAL, name, desc, signature, exceptions);

			mv.visitCode();
			mv.visitVarInsn(ALOAD, 0);
			mv.visitLdcInsn(name);
			mv.visitVarInsn(ALOAD, contextVarIndex);
			// A virtual call, so the concrete class's isEnabled decides.
			mv.visitMethodInsn(INVOKEVIRTUAL, className, "isEnabled", "(Ljava/lang/String;Ljava/util/Map;)Z");
			Label l1 = new Label();
			// Nonzero, meaning enabled, jumps to the super call.
			mv.visitJumpInsn(IFNE, l1);
			// a disabled rule reports success
			mv.visitInsn(ICONST_1);
			mv.visitInsn(IRETURN);
			mv.visitLabel(l1);

			// Slot 0 is this, followed by each argument in order.
			int slot = 0;
			for (int index = 0; index <= argumentTypes.length; index++)
			{
				int varRefSort = index == 0 ? Type.OBJECT : argumentTypes[index - 1].getSort();
				switch (varRefSort)
				{
				case Type.OBJECT:
				case Type.ARRAY:
					mv.visitVarInsn(ALOAD, slot);
					break;

				default:
					mv.visitVarInsn(argumentTypes[index - 1].getOpcode(ILOAD), slot);
					break;
				}
				slot += index == 0 ? 1 : argumentTypes[index - 1].getSize();

			}
			// Invokespecial on the base reaches its implementation instead of dispatching back
			// into this delegate.
			mv.visitMethodInsn(INVOKESPECIAL, superClassName, name, desc);

			// The boolean result of the super call is returned as an int.
			mv.visitInsn(IRETURN);
			mv.visitMaxs(0, 0);
			mv.visitEnd();
		}

		private void writeConstructor(ClassWriter writer, String className, String superClassName)
		{
			// Public, so Class.newInstance in instantiate can call it.
			MethodVisitor mv = writer.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
			mv.visitCode();
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESPECIAL, superClassName, "<init>", "()V");
			mv.visitInsn(RETURN);
			mv.visitMaxs(1, 1);
			mv.visitEnd();
		}

		public void visitEnd()
		{
			// no op
		}

		public void visitSource(String source, String debug)
		{
			// no op
		}

		public void visitOuterClass(String owner, String name, String desc)
		{
			// no op
		}

		/**
		 * Annotations and inner-class entries of the visited classes are not copied.
		 */
		public AnnotationVisitor visitAnnotation(String desc, boolean visible)
		{
			return null;
		}

		public void visitAttribute(Attribute attr)
		{
			// no op
		}

		public void visitInnerClass(String name, String outerName, String innerName, int access)
		{
			// no op
		}
	}
}
