/*
 * Wraps an iterator or enumeration object living in the debug target as a local Iterator, calling
 * its methods through method handlers. The constructor checks the class against java.util.Iterator
 * first, then java.util.Enumeration, and takes the matching pair of methods from that interface's
 * handler; any other class gets the shared UnsupportedOperationException. hasNext and next call
 * the remote method on every call, and remove is not supported.
 */
package com.velmetia.debug.js;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.MethodHandler;

import java.util.Enumeration;
import java.util.Iterator;

import org.eclipse.jdt.internal.debug.core.model.JDIPrimitiveValue;

public abstract class JdiIteratorAdapter<T> implements Iterator<T>
{
	/**
	 * One instance is shared by every failing constructor call, so its stack trace is the one from
	 * where it was created.
	 */
	protected final static UnsupportedOperationException notIteratorError = new UnsupportedOperationException("Class is no Iterator or Enumeration.");

	protected final Object target;
	protected final MethodHandler nextMethod;
	protected final MethodHandler hasNextMethod;
	protected final FeatureAccessModule featureAccessModule;

	protected JdiIteratorAdapter(Object iteratorProxy, final ClassHandler classHandler, FeatureAccessModule featureAccessModule)
			throws ClassNotFoundException, NoSuchMethodException
	{
		this.target = iteratorProxy;
		this.featureAccessModule = featureAccessModule;

		ClassHandler iteratorInterfaceHandler = TypeNames.findClassHandler(classHandler, Iterator.class.getName());
		if (iteratorInterfaceHandler.isAssignableFrom(classHandler))
		{
			hasNextMethod = iteratorInterfaceHandler.getMethod("hasNext");
			nextMethod = iteratorInterfaceHandler.getMethod("next");
		}
		else
		{
			ClassHandler enumerationInterfaceHandler = TypeNames.findClassHandler(classHandler, Enumeration.class.getName());
			if (enumerationInterfaceHandler.isAssignableFrom(classHandler))
			{
				hasNextMethod = enumerationInterfaceHandler.getMethod("hasMoreElements");
				nextMethod = enumerationInterfaceHandler.getMethod("nextElement");
			}
			else
			{
				throw notIteratorError;
			}
		}
	}

	@Override
	public boolean hasNext()
	{
		return invokeForBoolean(hasNextMethod, target);
	}

	@Override
	@SuppressWarnings("unchecked")
	public T next()
	{
		// The cast to T is unchecked, so a wrong type only fails where the caller uses the
		// element.
		return (T)nextMethod.invoke(target);
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException("Iterator.remove not implemented.");
	}

	private boolean invokeForBoolean(final MethodHandler methodHandler, final Object proxy)
	{
		try
		{
			// The result may come back as a raw JDI primitive or as a Boolean; any exception,
			// including a failed cast or a null result, yields false and so ends the iteration.
			final Object res = methodHandler.invoke(proxy);
			if (res instanceof JDIPrimitiveValue)
			{
				return ((JDIPrimitiveValue)res).getBooleanValue();
			}
			else
			{
				return (Boolean)res;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

}
