/*
 * Exposes a remote constructor as a ConstructorHandler: the JdiMethod base is built for the method
 * name <init>, and newInstance invokes it with a null target.
 */
package com.velmetia.debug.jdi;

import com.velmetia.features.ConstructorHandler;
import com.velmetia.features.error.InvocationException;

public class ConstructorInvoker extends JdiMethod implements ConstructorHandler {

	public ConstructorInvoker(DebugModuleContext moduleContext,
			String... parameterTypes) throws NoSuchMethodException,
			ClassNotFoundException {
		super("<init>", moduleContext, parameterTypes);
	}

	public Object newInstance(Object... parameters) throws InvocationException {
		return super.invoke(null, parameters);
	}

	/**
	 * Invoking with an explicit target is refused, so newInstance is the only way to call the
	 * constructor.
	 */
	public Object invoke(Object injectee, Object... parameters)
			throws InvocationException {
		throw new UnsupportedOperationException();
	}

}
