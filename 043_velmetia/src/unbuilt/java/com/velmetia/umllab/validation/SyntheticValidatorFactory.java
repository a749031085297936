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
 * Helper class that creates a subclass of <code>ConfigurableUMLValidator</code>.
 * <p>
 * This creates a new class at run-time that overrides the public validate
 * methods of the validator hierarchy, so that each of them first asks
 * <code>isEnabled</code> and reports success without checking if it is disabled.
 */
public class SyntheticValidatorFactory {
	/**
	 * Each call returns a new instance, but the generated class is made once per base class.
	 */
	public static <T extends ConfigurableUMLValidator> T createValidator (final Class<T> baseClass) 
			throws ClassNotFoundException {
		return baseClass.cast (instantiate (createSyntheticSubclass (baseClass)));
	}

	protected static <T> T instantiate (final Class<T> c) {
		try {
			// Failures are rethrown as unchecked exceptions.
			return c.newInstance ();
		}
		catch (final InstantiationException e) {
			final Throwable cause = e.getCause ();
			if (cause instanceof Error)
				throw (Error) cause;
			throw (RuntimeException) cause;
		}
		catch (final IllegalAccessException e) {
			throw new UnsupportedOperationException (e);
		}
	}
	
	/**
	 * The cache of generated subclasses, keyed by base class; <code>Object.class</code>
	 * marks a base class whose generation has failed.
	 */
	private static final Map<Class<?>, Class<?>> syntheticClassCache = new WeakHashMap<Class<?>, Class<?>>();

	/**
	 * The base class must be concrete, non-final and public. The result is cached, and a failure
	 * is remembered rather than retried.
	 */
	public static <T extends ConfigurableUMLValidator> Class<? extends T> createSyntheticSubclass (
			final Class<T> baseClass) 
			throws ClassNotFoundException {
		int modifiers;
		
		modifiers = baseClass.getModifiers ();

		// Public is required because the subclass is defined by its own loader, which puts it in a
		// different runtime package.
		if (Modifier.isAbstract (modifiers))
			throw new IllegalArgumentException ("Unsupported modifier: abstract");
		else if (Modifier.isFinal (modifiers))
			throw new IllegalArgumentException ("Unsupported modifier: final");
		else if (!Modifier.isPublic (modifiers))
			throw new IllegalArgumentException ("Unsupported visibility: not public");

		Class<?> suc;
		
		// Generation runs under the lock, so one base class never gets two definitions.
		synchronized (syntheticClassCache) {
			// Object.class is stored as a failure marker before generating and is replaced only on
			// success. A later call that finds it throws at once.
			suc = syntheticClassCache.get (baseClass);
			// Make sure that the class has not been defined previously
			// in this instance.
			if (suc == null) {
				// Marker for a failed attempt until the class has been loaded
				syntheticClassCache.put (baseClass, Object.class);

				final ClassLoader superClassLoader = baseClass.getClassLoader ();
				// The parent is the base's loader, so the generated class resolves the base and
				// its dependencies. loadClass asks the parent first, and findClass runs only when
				// the parent lacks the generated name.
				final ClassLoader loader = new ClassLoader (superClassLoader) {
					final String generatedName;

					{
						generatedName = generatedClassName (baseClass.getName ());
					}

					@Override
					protected Class<?> findClass (final String className)
					throws ClassNotFoundException {
						// Only the exact generated name is defined here.
						if (generatedName.equals (className))
							return defineSyntheticClass ();
						else
							return super.findClass (className);
					}

					private Class<?> defineSyntheticClass ()
					throws ClassNotFoundException {
						byte [] classData;
						
						try {
							classData = generateSubclassBytes (baseClass);
						}
						catch (final IOException e) {
							throw new ClassNotFoundException 
								("Error creating synthetic subclass of " + baseClass.getName (), 
										e);
						}
						try {
							return defineClass (generatedName, classData, 0, classData.length);
						}
						catch (final Exception e) {
							throw new ClassNotFoundException
								("Error defining synthetic subclass of " + baseClass.getName (), 
										e);
						}
					}
				};
				
				try {
					suc = loader.loadClass (generatedClassName (baseClass.getName ()));
				}
				catch (LinkageError e) {
					throw new ClassNotFoundException (
							"Unable to load synthetic subclass of " + baseClass.getName (), e);
				}
				
				// Only now does the real class replace the failure marker.
				syntheticClassCache.put (baseClass, suc);
				syntheticClassCache.put (suc, suc);
			}
			else if (suc == Object.class)
				throw new ClassNotFoundException (
						"Unable to create synthetic subclass of " + baseClass.getName () + 
						": previous errors");
		}
		// Cannot fail, since the generated class extends baseClass.
		return suc.asSubclass (baseClass);
	}
	
	/**
	 * Creates a new synthetic subclass of the given class.
	 * 
	 * @param baseClass The class to subclass, must have a default constructor. All
	 *   'validate*' methods are wrapped in order to prevent their execution
	 *   if <code>isEnabled</code> rejects them.
	 * @return The class file bytes of the synthetic subclass.
	 * @throws IOException if a class of the hierarchy cannot be read or generation fails
	 */
	static byte[] generateSubclassBytes (final Class<?> baseClass) 
			throws IOException {
		// COMPUTE_FRAMES makes ASM compute frames and stack sizes, which is why the wrappers pass
		// visitMaxs(0, 0).
		final ClassWriter validatorWriter = 
			new ClassWriter (ClassWriter.COMPUTE_FRAMES);
		// Start with the base class and work our way up to copy the methods
		// to the subclass.

		final GenerationState state = new GenerationState ();

		// Failures while reading or visiting are printed and thrown on, so no partial class is
		// returned.
		try {
			// Walks from the base class up to Object. The first class visited writes the header,
			// and a method seen lower in the hierarchy shadows the same method higher up.
			for (Class<?> baseClassInHierarchy = baseClass; 
			baseClassInHierarchy != null; 
			baseClassInHierarchy = baseClassInHierarchy.getSuperclass ()) 
			{
				// 1) we read the base class and 2) write the methods that were overridable
				
				final ClassReader validatorReader = readClass (baseClassInHierarchy);
				
				state.originalClass = baseClassInHierarchy;
				// Subclasses of UMLValidator get no wrappers. Their methods are still recorded, so
				// a validate method they override is not wrapped when UMLValidator is read.
				state.isValidatorClass = isValidatorClass (baseClassInHierarchy);
				
				applyVisitor (state, validatorReader, validatorWriter);
			}
			validatorWriter.visitEnd ();
		}
		catch (Throwable e) {
			e.printStackTrace ();
			throw new IOException ("Error generating subclass of " + baseClass.getName (), e);
		}
		
		return validatorWriter.toByteArray ();
	}

	/**
	 * Reads the class bytecode from the class loader used to load it
	 * or fails if the class does not exist.
	 * 
	 * @param clazz Class.
	 * @return Bytecode reader for the base class.
	 * @throws IOException
	 */
	private static ClassReader readClass (final Class<?> clazz) 
			throws IOException {
		final ClassLoader loader = clazz.getClassLoader ();
		
		// With no loader, or no resource found, the class file is looked up by name instead.
		if (loader == null)
			return new ClassReader (clazz.getName ());
		else {
			final InputStream stream = loader.getResourceAsStream (
				clazz.getName ().replace ('.', '/') + ".class");
			if (stream == null)
				return new ClassReader (clazz.getName ());
			else {
				try {
					return new ClassReader (stream);
				}
				finally {
					stream.close ();
				}
			}
		}
	}

	/** 
	 * Determines if this is a validator class, which is either <code>UMLValidator</code>
	 * itself or a class that implements <code>EValidator</code> but does not extend
	 * <code>UMLValidator</code>.
	 * 
	 * @param clazz Original class.
	 * @return true, if it is a validator class that gets the hooks
	 */
	static boolean isValidatorClass (final Class<?> clazz) {
		// E.g. UMLValidator gives true, and a subclass of UMLValidator gives false.
		return (clazz == UMLValidator.class ||
			(EValidator.class.isAssignableFrom (clazz) && !UMLValidator.class.isAssignableFrom (clazz)));
	}
	
	/**
	 * Returns true if the current method is a public validate method that gets
	 * a delegating override in the synthetic subclass.
	 * 
	 * @param originalClass Class that declares the method.
	 * @param access Access mode.
	 * @param methodName Name of the method.
	 * @return true -> generate, false -> skip.
	 */
	static boolean isOverridable (final Class<?> originalClass, final int access, final String methodName) {
		// E.g. "validateClass_validateX" and "validateClass" qualify. The name "validate" itself
		// never does.
		return ((access & Opcodes.ACC_PUBLIC) != 0 && methodName != null && 
				methodName.startsWith ("validate") && !"validate".equals (methodName));
	}
	
	/** 
	 * Determines the name of the class name for the proxy.
	 * 
	 * @param baseClassName The superclass.
	 * @return The name of the generated subclass.
	 */
	static String generatedClassName (final String baseClassName) {
		// E.g. "a.b.V" gives "a.b.V__Gen_Configurable". Internal names like "a/b/V" get the same
		// suffix.
		return baseClassName + "__Gen_Configurable";
	}
	
	/**
	 * Runs a <code>SubclassVisitor</code> over one class of the hierarchy.
	 * 
	 * @param state The state during code creation
	 * @param validatorReader Reader for the original validator class
	 * @param classWriter Writer of the synthetic subclass.
	 */
	static void applyVisitor (final GenerationState state, final ClassReader validatorReader, final ClassWriter classWriter) {
		final ClassVisitor visitor = new SubclassVisitor (state, classWriter);
		
		validatorReader.accept (visitor, 0);
	}
	
	/**
	 * <code>SubclassVisitor</code> reads one class of the validator hierarchy
	 * and writes the header, the default constructor and the delegating
	 * validate methods of the synthetic subclass.
	 */
	static final class SubclassVisitor implements ClassVisitor, Opcodes {
		private final GenerationState state;
		private final ClassWriter classWriter;
		
		SubclassVisitor (final GenerationState state, final ClassWriter classWriter) {
			this.state = state;
			this.classWriter = classWriter;
		}

		/**
		 * superClassName receives the name of the class being read, and superName its superclass.
		 */
		public void visit (int version, int access, String superClassName, String signature, String superName, String[] interfaces) {
			if (state.className == null) {
				// The first class read is the base class itself; the header and
				// constructor of the final subclass are written only for it.
				state.className = generatedClassName (superClassName);
				state.superClassName = superClassName;
				// No interfaces are listed, since they are inherited from the base class.
				classWriter.visit (version, (access | ACC_FINAL | ACC_SUPER), state.className, signature, superClassName, null);
				// Written once. It calls the base's no-argument constructor, which therefore must
				// exist.
				writeConstructor (classWriter, state.className, state.superClassName);
			}
			else {
				final String superPackageName = superClassName.substring (0, superClassName.lastIndexOf ('/'));
				final String subclassPackageName = state.className.substring (0, state.className.lastIndexOf ('/'));
				
				state.samePackage = superPackageName.equals (subclassPackageName);
			}
		}

		public MethodVisitor visitMethod (int access, String methodName, String methodDesc, String signature, String[ ] exceptions) {
			// Private methods return before being recorded, so they never shadow an ancestor's
			// method.
			if ((access & ACC_PRIVATE) != 0 && (state.samePackage || (access & (ACC_PUBLIC | ACC_PROTECTED)) == 0))
				// We don't generate anything for private methods
				return null;
			if ((access & ACC_STATIC) != 0)
				// We won't generate anything for static methods.
				return null;
			// we must never generate the same method twice (e.g. from the super-class)
			final String methodId = methodName + methodDesc;
			// The first sighting wins. This happens before the final and validator checks, so
			// skipped methods still shadow ancestors.
			if (!state.generatedMethods.add (methodId))
				return null;

			// final methods cannot be overridden
			final boolean isFinal = (access & ACC_FINAL) != 0;
			// Because the final method was recorded above, an ancestor's non-final version is not
			// wrapped either.
			if (isFinal)
				return null;
			// generate the implementation we need to override the validators			
			if (state.isValidatorClass && isOverridable (state.originalClass, access, methodName))
				writeDelegatingMethod (classWriter, state.className, state.superClassName, access, methodName, methodDesc, signature, exceptions);
			
			// Null makes the reader skip the body, since only declarations are needed.
			return null;
		}

		/**
		 * Generates a final method in a subclass that delegates calls to the original
		 * method in the superclass behind a guard that verifies that the method is
		 * actually allowed to run.
		 * 
		 * <pre>
		 *   if (!isEnabled (methodName, context))
		 *     return true; // validation successful
		 *   return super.method (...);
		 * </pre>
		 * 
		 * @param cw Class-writer for the writable subclass.
		 * @param className Name of the subclass.
		 * @param superClassName Name of the original class.
		 * @param access Access specification as in the java class file.
		 * @param methodName Name of the method.
		 * @param methodDesc Descriptor of the method.
		 * @param signature Method signature.
		 * @param exceptions Method exceptions.
		 */
		private void  writeDelegatingMethod (final ClassWriter cw, 
				final String className, final String superClassName, 
				final int access, final String methodName, final String methodDesc,
				final String signature, final String[ ] exceptions) {

			// For (Class, DiagnosticChain, Map), mapIndex is 2, loaded from slot 3 because slot 0
			// is this. A preceding long or double parameter takes two slots.
			final Type[ ] argumentTypes = Type.getArgumentTypes (methodDesc);
			
			// The last Map parameter is the validation context
			int mapIndex = -1;
			
			for (int index = argumentTypes.length - 1; index >= 0; index--) {
				if ("Ljava/util/Map;".equals (argumentTypes [index].getDescriptor ())) {
					mapIndex = index;
					break;
				}
			}
			if (mapIndex == -1)
				throw new IllegalArgumentException ("Incompatible signature - no Map parameter: " + methodName + methodDesc);
			
			int mapSlot = 1;
			for (int index = 0; index < mapIndex; index++)
				mapSlot += argumentTypes [index].getSize ();
			
			// The access is known to be non-final here, so adding ACC_FINAL sets that bit.
			final MethodVisitor methodVisitor = cw.visitMethod (access + ACC_FINAL, methodName, methodDesc, signature, exceptions);
			
			methodVisitor.visitCode ();
			// Load this on variable
			methodVisitor.visitVarInsn (Opcodes.ALOAD, 0);
			// Push method name as the first argument
			methodVisitor.visitLdcInsn (methodName);
			// Push map as the second argument
			methodVisitor.visitVarInsn (Opcodes.ALOAD, mapSlot);
			// Invoke isEnabled
			methodVisitor.visitMethodInsn (Opcodes.INVOKEVIRTUAL, 
				className, "isEnabled", "(Ljava/lang/String;Ljava/util/Map;)Z");
			
			// If matching, continue execution
			final Label continueLabel = new Label ();
			// Jumps when isEnabled returned true (non-zero). Otherwise it returns 1, reporting
			// success without diagnostics.
			methodVisitor.visitJumpInsn (Opcodes.IFNE, continueLabel);
			// false -> skip validation, report success
			methodVisitor.visitInsn (Opcodes.ICONST_1);
			methodVisitor.visitInsn (Opcodes.IRETURN);
			// true -> perform validation
			methodVisitor.visitLabel (continueLabel);
			// Slot 0 is this, and the arguments follow, long and double taking two slots each.
			int slot = 0;
			for (int index = 0; index <= argumentTypes.length; index++) {
				final int sortType;

				if (index == 0)
					sortType = Type.OBJECT;
				else
					sortType = argumentTypes [index - 1].getSort ();
				
				switch (sortType) {
				case Type.OBJECT:
				case Type.ARRAY:
					methodVisitor.visitVarInsn (Opcodes.ALOAD, slot);
					break;
				default:
					methodVisitor.visitVarInsn (argumentTypes [index - 1].getOpcode (Opcodes.ILOAD), slot);
					break;
				}
				slot += (index == 0) ? 1 : argumentTypes [index - 1].getSize ();
			}
	
			// The non-virtual call reaches the inherited implementation. A virtual call would
			// re-enter this wrapper.
			methodVisitor.visitMethodInsn (Opcodes.INVOKESPECIAL, superClassName, methodName, methodDesc);
			
			// The wrapped validate methods return boolean.
			methodVisitor.visitInsn (IRETURN);
			methodVisitor.visitMaxs (0, 0);
			methodVisitor.visitEnd ();
		}
		
		/**
		 * Generates a default constructor.
		 * 
		 * @param cw Class-writer for the synthetic class.
		 * @param className Name of the subclass.
		 * @param superClassName Name of the original class.
		 */
		private void writeConstructor (final ClassWriter cw, final String className, final String superClassName) {
			MethodVisitor m = cw.visitMethod (Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
			m.visitCode ();
			m.visitVarInsn (Opcodes.ALOAD, 0);
			m.visitMethodInsn (Opcodes.INVOKESPECIAL, superClassName, "<init>", "()V");
			m.visitInsn (Opcodes.RETURN);
			m.visitMaxs (1, 1);
			m.visitEnd ();
		}
		
		/**
		 * The remaining events are ignored. Fields, annotations and inner classes are not copied,
		 * so the subclass holds only the constructor and wrappers.
		 */
		public void visitEnd () {
		}

		public void visitSource (final String source, final String debug) {
		}

		public void visitOuterClass (final String owner, final String name, final String desc) {
		}

		public AnnotationVisitor visitAnnotation (final String desc, final boolean visible) {
			return null;
		}

		public void visitAttribute (final Attribute attr) {
		}

		public void visitInnerClass (final String name, final String outerName, final String innerName, final int access) {
		}

		public FieldVisitor visitField (final int access, final String name, final String desc, final String signature, final Object value) {
			return null;
		}
	}

	/** 
	 * <code>GenerationState</code> contains state during the synthetic creation
	 * of the <i>UMLValidator</i> subclass.
	 */
	static final class GenerationState {
		/**
		 * Name plus descriptor of every method already visited in the hierarchy.
		 */
		final Set<String> generatedMethods = new HashSet<String> ();
		
		/**
		 * Name of the synthetic subclass.
		 */
		String className;
		/** 
		 * Name of the base class that the synthetic subclass extends.
		 */
		String superClassName;
		/**
		 * Original processed class.
		 */
		Class<?> originalClass;
		/** Whether the class being read is in the package of the synthetic subclass. */
		boolean samePackage = true;
		/** 
		 * Whether delegating methods are generated for the class being read.
		 */
		boolean isValidatorClass = false;		
	}
}
