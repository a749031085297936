package com.velmetia.features;

/**
 * A {@link FactoryModule} to which factories are registered by package prefix, with a default
 * factory.
 */
public interface ExtendedFactoryModule extends FactoryModule {

    /**
     * @return <code>true</code> if the registration changed
     */
    boolean setClassHandlerFactory(String prefix, ClassHandlerFactory factory);

    ClassHandlerFactory getDefaultClassHandlerFactory();

    /**
     * @return <code>true</code> if the default changed
     */
    boolean setDefaultClassHandlerFactory(ClassHandlerFactory factory);
}
