package com.velmetia.reflect;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.obf.handlers.ReflectiveClassHandlerFactory;

public class ClassHandlerFactory2 extends ReflectiveClassHandlerFactory
{
	public ClassHandlerFactory2(
			final DefaultFeatureAccessModule featureAccessModule)
	{
		super(featureAccessModule);
	}

	public ClassHandlerFactory2() 
	{
	}

	/**
	 * Arrays get an ArrayClassHandler. Every other class, including primitives and interfaces,
	 * gets an ObjectClassHandler.
	 */
	@Override
	protected ClassHandler createClassHandler(final Class<?> cl) 
	{
		ClassHandler classHandler = null;
		if (cl.isArray())
			classHandler = new ArrayClassHandler(cl, this.getFeatureAccessModule(), this);
		else
			classHandler = new ObjectClassHandler(cl, this.getFeatureAccessModule(), this);
		return classHandler;
	}

}
