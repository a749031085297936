/*
 * Wraps a constructor of a debugged class as a method handler named "<init>" with the given
 * parameter types. newInstance runs it with no receiver, and plain invoke is refused, so the
 * constructor is reached only through newInstance.
 */
package com.velmetia.debug.js;

import com.velmetia.features.ConstructorHandler;
import com.velmetia.features.error.InvocationException;

public class ConstructorAccessor extends JdiMethodHandler 
implements ConstructorHandler {

	public ConstructorAccessor(JdiClassHandler owningClassHandler, String...parameterTypeNames) 
			throws NoSuchMethodException, ClassNotFoundException {
		super("<init>", owningClassHandler, parameterTypeNames);
	}

	@Override
	public Object newInstance(Object... parameters) throws InvocationException 
	{
		return super.invoke(null,parameters);
	}

	@Override
	public Object invoke(Object instance, Object... parameters) throws InvocationException {
		throw new UnsupportedOperationException();
	}

}
