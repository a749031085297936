/*
 * Array-type class handler that passes its class, access module and factory straight to the
 * superclass; ClassHandlerFactory2 builds it for array classes.
 */
package com.velmetia.reflect;

import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.DefaultFeatureAccessModule;

public class ArrayClassHandler extends com.velmetia.obf.handlers.ArrayClassHandler
{

	public ArrayClassHandler(final Class cl,
			final DefaultFeatureAccessModule featureAccessModule, 
			final ClassHandlerFactory classHandlerFactory) 
	{
		super(cl, featureAccessModule, classHandlerFactory);
	}
}
