package com.velmetia.features;

import java.util.Iterator;
import java.util.List;

/**
 * Provides base class for semi-static {@link ClassHandler} implementations of array levels.
 */
public abstract class AbstractArrayClassHandler extends AbstractClassHandler
		implements ArrayHandler
{

	protected AbstractArrayClassHandler(DefaultFeatureAccessModule fam, ClassHandlerFactory fact,
			String name)
	{
		super(fam, fact, name);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return <code>null</code>
	 */
	public ClassHandler getDeclaringClass()
	{
		// anonymous classhandler
		return null;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return <code>false</code>
	 */
	public boolean isPlain()
	{
		// semi-plain
		return false;
	}

	/**
	 * Array handlers declare no methods. A detailed exception is only created if debugging is enabled.
	 *
	 * @throws NoSuchMethodException always throws
	 */
	@Override
	protected MethodHandler doLoadMethod(String name, List<ClassHandler> paramTypes)
			throws NoSuchMethodException
	{
		// With debugging on, the exception names the requested signature. Otherwise the inherited
		// noSuchMethodException instance is thrown, so no message or new stack trace is built for
		// each failed lookup.
		if (getFeatureAccessModule().isDebuggingEnabled())
		{
			throw new NoSuchMethodException(name + "(" + paramTypes + ")");
		}
		else
		{
			throw noSuchMethodException;
		}

	}

	/**
	 * Delegates to the "values" field.
	 *
	 * @throws RuntimeException on inconsistent project errors
	 */
	public Iterator iterator(Object owner)
	{
		try
		{
			// Every array handler must declare a "values" field that is a ValueFieldHandler. If it
			// is missing, that is a setup error and is rethrown unchecked.
			return ((ValueFieldHandler) getField("values")).iterator(owner);
		}
		catch (NoSuchFieldException e)
		{
			throw new RuntimeException("invalid ArrayHandler implementation", e);
		}
	}

	/**
	 * Requests the element handler from the "values" field.
	 *
	 * @throws RuntimeException on inconsistent project errors
	 */
	public ClassHandler getComponentType()
	{
		try
		{
			return ((ValueFieldHandler) getField("values")).getType();
		}
		catch (NoSuchFieldException e)
		{
			throw new RuntimeException("invalid ArrayHandler implementation", e);
		}
	}

	/**
	 * Left empty because array handlers have no super classes.
	 */
	@Override
	protected void doLoadSuperClasses()
	{
	}

	/**
	 * Left empty because array handlers declare no methods. doLoadMethod throws for every name.
	 */
	@Override
	protected void doLoadMethods()
	{
	}

	/**
	 * Reads through the "values" field handler.
	 *
	 * @throws RuntimeException on inconsistent project errors
	 */
	public Object get(Object target, int index)
	{
		try
		{
			// The int index is boxed to an Integer and used as the key of the "values" field.
			return ((ValueFieldHandler) getField("values")).read2(target, index);
		}
		catch (NoSuchFieldException e)
		{
			throw new RuntimeException("invalid ArrayHandler implementation", e);
		}
	}

	/**
	 * Writes through the "values" field handler.
	 *
	 * @throws RuntimeException on inconsistent project errors
	 */
	public void set(Object target, int index, Object element)
	{
		try
		{
			((ValueFieldHandler) getField("values")).write(target, index, element);
		}
		catch (NoSuchFieldException e)
		{
			throw new RuntimeException("invalid ArrayHandler implementation", e);
		}
	}

	/**
	 * Invokes the constructor taking a single <code>int</code> argument.
	 *
	 * @param length the array length
	 * @return a new array instance
	 * @throws UnsupportedOperationException if there is no such constructor
	 */
	public Object newInstance(int length)
	{
		try
		{
			// Looks up the constructor with the single parameter type "int" and passes the length
			// boxed in the argument array.
			return getConstructor("int").newInstance(new Object[] {length});
		}
		catch (NoSuchMethodException e)
		{
			throw new UnsupportedOperationException(e);
		}
	}
}
