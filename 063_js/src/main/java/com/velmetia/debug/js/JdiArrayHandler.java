/*
 * Presents an array type from a Java debug target as a class handler, so arrays in the debuggee
 * can be read, written and created through the same handler interface used for ordinary classes.
 * Its one field is the indexed pseudo-field "values", whose get, set and size calls go straight to
 * IJavaArray. Its one constructor takes an int size and calls newInstance on the array type.
 * Debug-layer exceptions are rethrown unchecked as DebugWrapperException. The component type's
 * handler is looked up on the first getType call and kept in componentHandler.
 */
package com.velmetia.debug.js;

import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.ArrayHandler;
import com.velmetia.features.AbstractIndexedFieldHandler;
import com.velmetia.features.AbstractParameterizedFeatureHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.ConstructorHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.Visibility;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.error.InvocationException;
import com.velmetia.obf.pg.SingleValueIterator;

import java.util.Iterator;
import java.util.List;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaArrayType;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;

public class JdiArrayHandler extends AbstractClassHandler
{
	/**
	 * Indexed field standing for the array's elements; the array object given to each accessor
	 * must be an IJavaArray, or the cast throws ClassCastException.
	 */
	public class ArrayValuesField extends AbstractIndexedFieldHandler
	{
		ArrayValuesField()
		{
			super(JdiArrayHandler.this, "values");
		}

		private final IJavaDebugTarget getDebugTarget()
		{
			// Reaches the debug target through the enclosing handler's factory, so that factory
			// must be a JdiHandlerFactory.
			return ((JdiHandlerFactory)getClassHandler().getClassHandlerFactory()).getDebugTarget();
		}

		private final IJavaValue toJdiValue(Object value)
		{
			// Turns a local value into a value inside the debug target before it is stored in an
			// element.
			return AbstractJavaMember.createJavaValue(getDebugTarget(), value);
		}

		public com.velmetia.features.ClassHandler getType()
		{
			// The handler is resolved once and reused; if the lookup throws, componentHandler
			// stays null and the next call tries again.
			if (componentHandler == null)
			{
				try
				{
					// For a type named int[][], the component type is int[], so nested arrays
					// resolve to another array handler.
					String componentClassName = getArrayType().getComponentType().getName();
					componentHandler = TypeNames.findClassHandler(getClassHandler(), componentClassName);
				}
				catch (Exception e)
				{
					throw new DebugWrapperException(e);
				}
			}
			return componentHandler;
		}

		public Object get(Object array, int index) throws UnsupportedOperationException
		{
			try
			{
				// The raw element is passed through AbstractJavaMember.unwrapValue with the
				// feature access module before it is returned.
				return AbstractJavaMember.unwrapValue(getFeatureAccessModule(),
						((IJavaArray)array).getValue(index));
			}
			catch (DebugException e)
			{
				throw new DebugWrapperException(e);
			}
		}

		public void set(Object array, int index, Object value) throws UnsupportedOperationException
		{
			try
			{
				((IJavaArray)array).setValue(index, toJdiValue(value));
			}
			catch (DebugException e)
			{
				throw new DebugWrapperException(e);
			}
		}

		public Iterator<Annotation> iteratorOfDeclaredAnnotations()
		{
			return null;
		}

		public int size(Object array)
		{
			try
			{
				// The length is read from the debug target on every call, not cached.
				return ((IJavaArray)array).getLength();
			}
			catch (DebugException e)
			{
				throw new DebugWrapperException(e);
			}
		}
	}

	/**
	 * Held as IJavaType, but the constructor ensures it is an IJavaArrayType, which getArrayType
	 * and ArrayConstructor.newInstance cast to.
	 */
	final IJavaType arrayType;

	/**
	 * Null until ArrayValuesField.getType first fills it.
	 */
	ClassHandler componentHandler;

	JdiArrayHandler(IJavaType arrayType, DefaultFeatureAccessModule featureModule,
			ClassHandlerFactory factory)
			throws DebugException
	{
		// The name is read before the type check, so a non-array type can still throw
		// DebugException before the IllegalArgumentException.
		super(featureModule, factory, arrayType.getName());
		if (!(arrayType instanceof IJavaArrayType))
		{
			throw new IllegalArgumentException("javaClass must be an array");
		}
		this.arrayType = arrayType;
	}

	public void serialize(Object value, Appendable out)
	{
		throw new UnsupportedOperationException("not yet implemented");
	}

	public Object deserialize(String str)
	{
		throw new UnsupportedOperationException("not yet implemented");
	}

	protected void doLoadSuperClasses()
	{
	}

	@Override
	public boolean isAssignableFrom(ClassHandler handler)
			throws UnsupportedOperationException
	{
		// The component types are not compared: any handler that is an ArrayHandler counts as
		// assignable.
		return (handler instanceof ArrayHandler);
	}

	IJavaArrayType getArrayType()
	{
		return (IJavaArrayType)arrayType;
	}

	public int getLength(Object array)
	{
		try
		{
			return ((IJavaArray)array).getLength();
		}
		catch (DebugException e)
		{
			throw new DebugWrapperException(e);
		}
	}

	protected void doLoadFields()
	{
		try
		{
			// Requests "values", the only field, which loadField below builds; a
			// NoSuchFieldException is rethrown unchecked.
			getField("values");
		}
		catch (NoSuchFieldException e)
		{
			throw new DebugWrapperException(e);
		}
	}

	protected void doLoadConstructors()
	{
		try
		{
			// Requests the only constructor form, one int parameter, which
			// createConstructorHandler below builds.
			getConstructor(new String[] { "int" });
		}
		catch (NoSuchMethodException e)
		{
			throw new DebugWrapperException(e);
		}
	}

	public boolean isInstance(Object o)
	{
		try
		{
			// The value's handler comes from the factory and is then checked with isAssignableFrom
			// above.
			return isAssignableFrom(getClassHandlerFactory().getClassHandler(o));
		}
		catch (ClassNotFoundException e)
		{
			throw new DebugWrapperException(e);
		}
	}

	protected String[] getInterfaceNames()
	{
		return null;
	}

	public boolean isAbstract()
	{
		return false;
	}

	public boolean isInterface()
	{
		return false;
	}

	public boolean isSingleton()
	{
		throw new UnsupportedOperationException();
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
	public String getName()
	{
		try
		{
			return arrayType.getName();
		}
		catch (DebugException e)
		{
			throw new DebugWrapperException(e);
		}
	}

	/**
	 * Handler for the array's one constructor form, new T[size]; it reports itself as static and
	 * public and returns this array handler as its type.
	 */
	public class ArrayConstructor extends AbstractParameterizedFeatureHandler implements
			ConstructorHandler
	{

		ArrayConstructor() throws ClassNotFoundException
		{
			super(JdiArrayHandler.this, JdiArrayHandler.this.getSimpleName(), new String[] { "int" });
		}

		@Override
		public Object newInstance(Object... args)
				throws InvocationException
		{
			// Exactly one argument, the length, is accepted, and it must be an Integer or the cast
			// fails; any other count, including zero, throws IllegalArgumentException.
			if (args.length == 1)
			{
				try
				{
					return ((IJavaArrayType)arrayType)
							.newInstance((Integer)args[0]);
				}
				catch (DebugException e)
				{
					throw new DebugWrapperException(e);
				}
			}
			else
			{
				throw new IllegalArgumentException("too many parameters");
			}
		}

		public Iterator<Annotation> iteratorOfAnnotations()
		{
			return null;
		}

		public Iterator<String> iteratorOfParameterNames()
				throws UnsupportedOperationException
		{
			// The single parameter is reported under the name size.
			return new SingleValueIterator("size");
		}

		public Iterator<Annotation> iteratorOfDeclaredAnnotations()
		{
			return null;
		}

		public boolean isStatic()
		{
			return true;
		}

		public Visibility getVisibility()
		{
			return Visibility.PUBLIC;
		}

		public com.velmetia.features.ClassHandler getType()
		{
			return JdiArrayHandler.this;
		}
	}

	protected ConstructorHandler createConstructorHandler(String... types)
			throws NoSuchMethodException, ClassNotFoundException
	{
		// Only a single parameter named int matches: {"int"} gives an ArrayConstructor, while
		// {"long"} or {} throws NoSuchMethodException.
		if (types.length == 1 && "int".equals(types[0]))
		{
			return new ArrayConstructor();
		}
		throw new NoSuchMethodException();
	}

	protected ConstructorHandler createConstructor(
			List<ClassHandler> parameterHandlers)
			throws NoSuchMethodException
	{
		// Same rule as createConstructorHandler, checked on the parameter handler's name; a
		// ClassNotFoundException while building is attached as the cause.
		if (parameterHandlers.size() == 1
				&& "int".equals(parameterHandlers.get(0).getName()))
		{
			try
			{
				return new ArrayConstructor();
			}
			catch (ClassNotFoundException e)
			{
				NoSuchMethodException noSuchMethodException = new NoSuchMethodException();
				noSuchMethodException.initCause(e);
				throw noSuchMethodException;
			}
		}
		throw new NoSuchMethodException();
	}

	protected FieldHandler loadField(String name)
			throws NoSuchFieldException
	{
		// Any name other than "values" is rejected.
		if ("values".equals(name))
			return new ArrayValuesField();
		else
			throw new NoSuchFieldException(
					"only field 'values' is defined for an array");
	}

	/**
	 * An array declares no methods of its own.
	 */
	protected void doLoadMethods()
	{
	}

	protected MethodHandler doLoadMethod(String name, List<ClassHandler> parameterHandlers)
			throws NoSuchMethodException
	{
		// An array offers no methods, so every method lookup fails.
		throw new NoSuchMethodException();
	}

}
