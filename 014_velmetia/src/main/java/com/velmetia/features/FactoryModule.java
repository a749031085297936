package com.velmetia.features;

/**
 * Chooses the {@link ClassHandlerFactory} for a class name, an instance or a type. Each method
 * returns <code>null</code> when the module has no factory for it.
 */
public interface FactoryModule {

    ClassHandlerFactory getClassHandlerFactory(String className);

    ClassHandlerFactory getClassHandlerFactory(Object object);

    ClassHandlerFactory getClassHandlerFactoryForType(Object type);
}
