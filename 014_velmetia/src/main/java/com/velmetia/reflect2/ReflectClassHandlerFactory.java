/*
 * Makes the class-loader-based factory produce ReflectClassHandler instances, so each handler it
 * creates for a class uses that field lookup and gets this factory's module.
 */
package com.velmetia.reflect2;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.obf.handlers.ClassLoaderHandlerFactory;

public class ReflectClassHandlerFactory extends ClassLoaderHandlerFactory
{
    public ReflectClassHandlerFactory(DefaultFeatureAccessModule module)
    {
        super(module);
    }

    public ReflectClassHandlerFactory()
    {
    }

    @Override
    protected ClassHandler createHandlerForClass(Class<?> ownerClass)
    {
        return new ReflectClassHandler(ownerClass, getAccessModule(), this);
    }
}
