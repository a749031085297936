package com.velmetia.reflect2;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.obf.handlers.BaseClassHandlerFactory;

public class ReflectClassHandlerFactory extends BaseClassHandlerFactory
{
    public ReflectClassHandlerFactory(DefaultFeatureAccessModule module)
    {
        super(module);
    }

    public ReflectClassHandlerFactory()
    {
    }

    /**
     * Every handler made here is a ReflectClassHandler bound to this factory's module and to the
     * factory itself.
     */
    @Override
    protected ClassHandler createClassHandler(Class<?> ownerClass)
    {
        return new ReflectClassHandler(ownerClass, getModule(), this);
    }
}
