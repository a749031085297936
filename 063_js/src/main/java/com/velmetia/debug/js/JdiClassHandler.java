/*
 * Class handler for a reference type in a debug target, building its field, method and constructor
 * handlers from the type's underlying JDI ReferenceType. Each declared field's JDI type is walked
 * up through its superclasses and superinterfaces to choose a map, collection or plain value
 * accessor. Methods and constructors both come from the one JDI method list, split on the name
 * <init>, and getField and getMethod load the declared members before looking up. Superclasses and
 * interfaces are resolved by name through TypeNames.findClassHandler. A debug-layer failure is
 * rethrown as DebugWrapperException, while a single member that fails to build is printed to
 * standard error and skipped.
 */
package com.velmetia.debug.js;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Type;
import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.ConstructorHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.annotation.Annotation;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaClassType;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaInterfaceType;
import org.eclipse.jdt.debug.core.IJavaReferenceType;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.internal.debug.core.model.JDIType;

/** Implements a handler for a general Java class. */
public class JdiClassHandler extends AbstractClassHandler
{

	/**
	 * getReferenceType casts this to JDIType and its underlying type to ReferenceType, so it must
	 * be a JDI-backed reference type.
	 */
	private IJavaType javaType;
	private boolean membersLoaded = false;
	/**
	 * Cache for getName, filled on its first call.
	 */
	private String name;

	JdiClassHandler(IJavaType javaType, DefaultFeatureAccessModule featureModule, ClassHandlerFactory classHandlerFactory)
			throws DebugException
	{
		super(featureModule, classHandlerFactory, javaType.getName());
		this.javaType = javaType;
	}

	public JdiHandlerFactory getFactory()
	{
		return (JdiHandlerFactory)super.getClassHandlerFactory();
	}

	protected void doLoadFields()
	{
		try
		{
			// The cast assumes a reference type; failing to list the names is rethrown, while a
			// failure on one field only prints its message and skips that field.
			for (final String fieldName : ((IJavaReferenceType)javaType).getDeclaredFieldNames())
			{
				try
				{
					cacheField(fieldName, createFieldHandler(fieldName));
				}
				catch (Exception e)
				{
					System.err.println(e.getMessage());
				}
			}
		}
		catch (Exception e)
		{
			throw new DebugWrapperException(e);
		}
	}

	@Override
	public FieldHandler getField(final String fieldName)
			throws NoSuchFieldException
	{
		// Declared fields are loaded before the inherited lookup runs.
		loadDeclaredFields();
		return super.getField(fieldName);
	}

	@Override
	public MethodHandler getMethod(String methodName,
			String... parameterTypeNames) throws NoSuchMethodException
	{
		// Declared methods are loaded before the inherited lookup runs.
		loadDeclaredMethods();
		return super.getMethod(methodName, parameterTypeNames);
	}

	/**
	 * Methods and constructors come from the same JDI method list. The flag makes the walk run
	 * once, whichever of doLoadMethods or doLoadConstructors is called first.
	 */
	protected void doLoadMethods()
	{
		if (membersLoaded)
			return;
		// Set before the walk, so a failure partway through still leaves it true and the walk does
		// not run again.
		membersLoaded = true;
		// Constructors are keyed by parameter types only, other methods by name and parameter
		// types; a method foo(int, java.lang.String) has the type names {"int",
		// "java.lang.String"}.
		for (Method method : getReferenceType().methods())
		{
			try
			{
				String name = method.name();
				String[] parameterTypeNames = method.argumentTypeNames().toArray(new String[0]);
				if ("<init>".equals(name))
				{
					ConstructorHandler memberHandler = createConstructorHandler(parameterTypeNames);
					cacheConstructor(constructorSignature(new MethodSignature(), parameterTypeNames), memberHandler);
				}
				else
				{
					MethodHandler memberHandler = createMethodHandler(name, parameterTypeNames);
					cacheDeclaredMethod(fillSignature(new MethodSignature(), name, parameterTypeNames), memberHandler);
				}
			}
			catch (Exception e)
			{
				// A member that cannot be built is reported and skipped; the rest of the list
				// still loads.
				System.err.println(e.getMessage());
			}
		}
	}

	protected void doLoadConstructors()
	{
		// Constructors come from the same single walk as methods.
		doLoadMethods();
	}

	protected void doLoadSuperClasses()
	{
		try
		{
			IJavaInterfaceType[] interfaces = null;
			// A class contributes its superclass, if any, then its interfaces; an interface
			// contributes its superinterfaces; any other type adds nothing.
			if (javaType instanceof IJavaClassType)
			{
				IJavaClassType javaClassType = ((IJavaClassType)javaType);
				IJavaClassType superClass = javaClassType.getSuperclass();
				if (superClass != null)
				{
					addSuperClass(TypeNames.findClassHandler(this, superClass.getName()));
				}
				interfaces = ((IJavaClassType)javaType).getInterfaces();
			}
			else if (javaType instanceof IJavaInterfaceType)
			{
				interfaces = ((IJavaInterfaceType)javaType).getSuperInterfaces();
			}
			if (interfaces != null)
			{
				for (IJavaInterfaceType superInterface : interfaces)
				{
					addSuperClass(TypeNames.findClassHandler(this, superInterface.getName()));
				}
			}
		}
		catch (Exception e)
		{
			throw new DebugWrapperException(e);
		}
	}

	protected ConstructorHandler createConstructorHandler(String... types)
			throws NoSuchMethodException, ClassNotFoundException
	{
		return new ConstructorAccessor(this, types);
	}

	protected ConstructorHandler createConstructor(
			List<ClassHandler> parameterHandlers)
			throws NoSuchMethodException
	{
		try
		{
			// Parameter handlers are reduced to their names, so the accessor is built exactly as
			// from a list of type names.
			String[] types = new String[parameterHandlers.size()];
			for (int i = 0; i < parameterHandlers.size(); i++)
			{
				types[i] = parameterHandlers.get(i).getName();
			}
			return new ConstructorAccessor(this, types);
		}
		catch (ClassNotFoundException e)
		{
			NoSuchMethodException noSuchMethodException = new NoSuchMethodException();
			noSuchMethodException.initCause(e);
			throw noSuchMethodException;
		}
	}

	/**
	 * True if this class or any superclass, walking up until superclass() is null, implements an
	 * interface that is or extends java.util.Map; the |= does not stop early, so the whole
	 * hierarchy is visited.
	 */
	private boolean isMapClass(ClassType classType)
	{
		boolean isInstance = false;
		ClassType superClass = classType.superclass();
		if (superClass != null)
			isInstance |= isMapClass(superClass);
		for (InterfaceType aIf : classType.interfaces())
		{
			isInstance |= isMapInterface(aIf);
		}
		return isInstance;
	}

	/**
	 * Same walk as isMapClass, looking for java.util.Collection instead.
	 */
	private boolean isCollectionClass(ClassType classType)
	{
		boolean isInstance = false;
		ClassType superClass = classType.superclass();
		if (superClass != null)
			isInstance |= isCollectionClass(superClass);
		for (InterfaceType aIf : classType.interfaces())
		{
			isInstance |= isCollectionInterface(aIf);
		}
		return isInstance;
	}

	private boolean isCollectionInterface(InterfaceType interfaceType)
	{
		// Matches by fully qualified name, so java.util.List counts because its superinterface
		// java.util.Collection matches.
		boolean isInstance = Collection.class.getName().equals(interfaceType.name());
		for (InterfaceType aIf : interfaceType.superinterfaces())
		{
			isInstance |= isCollectionInterface(aIf);
		}
		return isInstance;
	}

	private boolean isMapInterface(InterfaceType interfaceType)
	{
		boolean isInstance = Map.class.getName().equals(interfaceType.name());
		for (InterfaceType aIf : interfaceType.superinterfaces())
		{
			isInstance |= isMapInterface(aIf);
		}
		return isInstance;
	}

	protected FieldHandler createFieldHandler(String fieldName) throws NoSuchFieldException
	{
		// If no field of that name is found, field is null and the plain value accessor is
		// returned.
		Field field = getReferenceType().fieldByName(fieldName);
		boolean isCollection = false;
		boolean isMap = false;
		try
		{
			if (field != null)
			{
				// Throws ClassNotLoadedException if the field's type is not yet loaded in the
				// target, which is rethrown; primitive and array types match neither branch and
				// get the plain accessor.
				Type fieldType = field.type();

				if (fieldType instanceof InterfaceType)
				{
					isCollection = isCollectionInterface((InterfaceType)fieldType);
					isMap = isMapInterface((InterfaceType)fieldType);
				}
				else if (fieldType instanceof ClassType)
				{
					isCollection = isCollectionClass((ClassType)fieldType);
					isMap = isMapClass((ClassType)fieldType);
				}

				// A type that is both a map and a collection gets the map handler.
				if (isMap)
					return new MapFieldHandler(fieldName, this);
				else if (isCollection)
					return new CollectionFieldAccessor(fieldName, this);
			}
		}
		catch (ClassNotLoadedException e)
		{
			throw new DebugWrapperException(e);
		}

		return new FieldValueAccessor(fieldName, this); // Default is a plain field value accessor.
	}

	protected FieldHandler loadField(String fieldName) throws NoSuchFieldException
	{
		return createFieldHandler(fieldName);
	}

	protected MethodHandler createMethodHandler(String name,
			String... parameterTypes)
			throws NoSuchMethodException, ClassNotFoundException
	{
		return new JdiMethodHandler(name, this, parameterTypes);
	}

	protected MethodHandler doLoadMethod(String name,
			List<ClassHandler> parameterHandlers)
			throws NoSuchMethodException
	{
		try
		{

			// As in createConstructor, parameter handlers become type names, and a
			// ClassNotFoundException becomes the cause of a NoSuchMethodException.
			String[] types = new String[parameterHandlers.size()];
			for (int i = 0; i < parameterHandlers.size(); i++)
			{
				types[i] = parameterHandlers.get(i).getName();
			}
			return new JdiMethodHandler(name, this, types);
		}
		catch (ClassNotFoundException e)
		{
			NoSuchMethodException noSuchMethodException = new NoSuchMethodException();
			noSuchMethodException.initCause(e);
			throw noSuchMethodException;
		}
	}

	@Override
	public String getName()
	{
		// The name is read from the debug target only on the first call.
		if (name == null)
		{
			try
			{
				name = javaType.getName();
			}
			catch (DebugException e)
			{
				throw new DebugWrapperException(e);
			}
		}
		return name;
	}

	@Override
	public boolean isAssignableFrom(ClassHandler handler)
			throws UnsupportedOperationException
	{
		boolean jc = (handler instanceof JdiClassHandler);
		return super.isAssignableFrom(handler);
	}

	public ReferenceType getReferenceType()
	{
		// Unwraps the debug-model type to its JDI type; the casts fail for a type not backed by
		// JDIType or for a primitive type.
		return (ReferenceType)((JDIType)javaType).getUnderlyingType();
	}

	protected IJavaDebugTarget getDebugTarget()
	{
		return getFactory().getDebugTarget();
	}

	public IJavaType getJavaType()
	{
		return javaType;
	}

	protected String[] getInterfaceNames()
	{
		throw new UnsupportedOperationException();
	}

	public boolean isInstance(Object o)
	{
		try
		{
			// The value's handler is looked up through the feature access module, then checked
			// with isAssignableFrom.
			return isAssignableFrom(getFeatureAccessModule().getClassHandler(o));
		}
		catch (ClassNotFoundException e)
		{
			throw new DebugWrapperException(e);
		}
	}

	public void serialize(Object value, Appendable out)
	{
		throw new UnsupportedOperationException("no generic implementation");
	}

	public Object deserialize(String str)
	{
		throw new UnsupportedOperationException("no generic implementation");
	}

	@Override
	public String toString()
	{
		return "class " + getName();
	}

	public boolean isAbstract()
	{
		return getReferenceType().isAbstract();
	}

	public boolean isInterface()
	{
		// Decided by the debug-model type, not by the JDI type.
		return javaType instanceof IJavaInterfaceType;
	}

	public boolean isSingleton()
	{
		return false;
	}

	public Iterator<Annotation> iteratorOfAnnotations()
	{
		return null;
	}

	public Iterator<Annotation> iteratorOfDeclaredAnnotations()
	{
		return null;
	}

	public void deleteInstance(Object instanceProxy) throws ClassCastException,
			IllegalStateException
	{
	}

	public String describeInstance(Object instanceProxy)
	{
		throw new UnsupportedOperationException();
	}

	public String getDisplayName()
	{
		return getName();
	}

	public ClassHandler getDeclaringClass()
	{
		return null;
	}

	@Override
	public ClassHandlerFactory getClassHandlerFactory()
	{
		// Returns the same object as getFactory, typed as the base interface.
		return getFactory();
	}
}
