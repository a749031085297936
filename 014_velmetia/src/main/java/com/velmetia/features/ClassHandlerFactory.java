package com.velmetia.features;

/**
 * Creates the {@link ClassHandler}s of one kind of classes, e.g. Java classes or model classes.
 */
public interface ClassHandlerFactory {

    /**
     * @throws ClassNotFoundException if this factory knows no class of that name
     */
    ClassHandler getClassHandler(String className) throws ClassNotFoundException;

    /**
     * @return the handler of the class of object
     */
    ClassHandler getClassHandler(Object object) throws ClassNotFoundException;

    /**
     * @param type a type object, e.g. a {@link Class} or a model class
     */
    ClassHandler getClassHandlerForType(Object type) throws ClassNotFoundException;
}
