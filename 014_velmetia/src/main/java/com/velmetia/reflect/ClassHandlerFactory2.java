/*
 * Chooses the handler kind for a loaded class: array classes get an ArrayClassHandler and every
 * other class an ObjectClassHandler, each built with this factory and its access module.
 */
package com.velmetia.reflect;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.obf.handlers.ClassLoaderHandlerFactory;

public class ClassHandlerFactory2 extends ClassLoaderHandlerFactory
{
	public ClassHandlerFactory2(
			final DefaultFeatureAccessModule featureAccessModule)
	{
		super(featureAccessModule);
	}

	public ClassHandlerFactory2() 
	{
	}

	@Override
	protected ClassHandler createHandlerForClass(final Class<?> cl) 
	{
		ClassHandler classHandler = null;
		if (cl.isArray())
			classHandler = new ArrayClassHandler(cl, this.getAccessModule(), this);
		else
			classHandler = new ObjectClassHandler(cl, this.getAccessModule(), this);
		return classHandler;
	}

}
