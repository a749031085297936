package com.velmetia.features;

import java.util.List;
import java.util.logging.Logger;

/**
 * Finds the {@link ClassHandler}s of classes by name, by type object or by instance, asking the
 * {@link ClassHandlerFactory}s its {@link FactoryModule}s choose, and caches them.
 */
public interface FeatureAccessModule {

    /**
     * Logger for problems found while reading features.
     */
    Logger LOG = Logger.getLogger(FeatureAccessModule.class.getName());

    /**
     * @throws ClassNotFoundException if no handler could be found
     */
    ClassHandler getClassHandler(String className) throws ClassNotFoundException;

    /**
     * @return the handler of the class of object
     */
    ClassHandler getClassHandler(Object object) throws ClassNotFoundException;

    /**
     * As {@link #getClassHandler(String)}, asking defaultFactory if no other factory knows the class.
     */
    ClassHandler getClassHandler(String className, ClassHandlerFactory defaultFactory) throws ClassNotFoundException;

    /**
     * @param type a type object, e.g. a {@link Class} or a model class
     */
    ClassHandler getClassHandlerForType(Object type) throws ClassNotFoundException;

    ClassHandler getClassHandlerForType(Object type, ClassHandlerFactory defaultFactory) throws ClassNotFoundException;

    /**
     * @deprecated use {@link #setClassHandler(String, Object, ClassHandler)}
     */
    @Deprecated
    void setClassHandler(String className, ClassHandler handler);

    /**
     * Registers handler for className and, if typeKey is not <code>null</code>, for that type;
     * <code>null</code> removes the registration.
     */
    void setClassHandler(String className, Object typeKey, ClassHandler handler);

    void registerClassHandlerType(ClassHandler classHandler, Object type);

    void unregisterClassHandlerType(ClassHandler classHandler, Object type);

    /**
     * Registers factory for the classes in the package basePackage and its sub packages.
     */
    void setClassHandlerFactory(String basePackage, ClassHandlerFactory factory);

    /**
     * @return the live list of modules asked before the default module
     */
    List<FactoryModule> getFactoryModules();

    ExtendedFactoryModule getDefaultFactoryModule();

    void setDefaultFactoryModule(ExtendedFactoryModule defaultFactoryModule);

    /**
     * @return the value of an option for the given class, or defaultValue if it is not set
     */
    Object getOption(Object className, String name, Object defaultValue);

    /**
     * @return whether lookup failures are reported with detailed exceptions
     */
    boolean isDebuggingEnabled();
}
