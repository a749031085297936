package com.velmetia.features;

import com.velmetia.features.annotation.AnnotatedElement;
import com.velmetia.features.error.SerializationNotSupportedException;
import com.velmetia.features.io.BinaryInputStream;
import com.velmetia.features.io.BinaryOutputStream;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Reflective access to a class, a model class or a Java class: its fields, methods, constructors,
 * super classes and annotations, creating, deleting and (de)serializing its instances. Handlers are
 * found through a {@link FeatureAccessModule}, which asks its {@link ClassHandlerFactory}s.
 */
public interface ClassHandler extends AnnotatedElement {

    /**
     * @return the qualified name of the class
     */
    String getName();

    /**
     * @return the name without the package
     */
    String getSimpleName();

    /**
     * @return the package name, "" for the default package
     */
    String getPackage();

    /**
     * @return the class this class is nested in, or <code>null</code>
     */
    ClassHandler getDeclaringClass();

    FeatureAccessModule getFeatureAccessModule();

    /**
     * @return the factory that created this handler
     */
    ClassHandlerFactory getClassHandlerFactory();

    /**
     * @return the field declared by this class or inherited
     * @throws NoSuchFieldException if there is no such field
     */
    FieldHandler getField(String name) throws NoSuchFieldException;

    /**
     * @throws NoSuchFieldException if this class does not declare such field
     */
    FieldHandler getDeclaredField(String name) throws NoSuchFieldException;

    /**
     * Replaces the handler of a declared field; <code>null</code> removes the field.
     */
    void setFieldHandler(String name, FieldHandler fieldHandler);

    /**
     * @param parameterTypes the class names of the parameters
     * @throws NoSuchMethodException if neither this class nor a super class has such method
     */
    MethodHandler getMethod(String name, String... parameterTypes) throws NoSuchMethodException;

    MethodHandler getMethod(String name, List<ClassHandler> parameterTypes) throws NoSuchMethodException;

    MethodHandler getDeclaredMethod(String name, String... parameterTypes) throws NoSuchMethodException;

    /**
     * Replaces the handler of a declared method; <code>null</code> removes the method.
     */
    void setMethodHandler(MethodHandler methodHandler, String name, String... parameterTypes);

    ConstructorHandler getConstructor(String... parameterTypes) throws NoSuchMethodException;

    ConstructorHandler getConstructor(List<ClassHandler> parameterTypes) throws NoSuchMethodException;

    /**
     * @return all fields, then all methods
     */
    Iterator<FeatureHandler> iterator();

    /**
     * @return declared and inherited fields
     */
    Iterator<FieldHandler> iteratorOfFields();

    Iterator<FieldHandler> iteratorOfDeclaredFields();

    /**
     * @return declared and inherited methods, overridden ones left out
     */
    Iterator<MethodHandler> iteratorOfMethods();

    Iterator<MethodHandler> iteratorOfDeclaredMethods();

    Iterator<ConstructorHandler> iteratorOfConstructors();

    /**
     * @return the direct super classes and interfaces
     */
    Iterator<ClassHandler> iteratorOfSuperClasses();

    /**
     * @return <code>true</code> if cls is this class or a subclass of it
     * @throws UnsupportedOperationException if the handler cannot tell
     */
    boolean isAssignableFrom(ClassHandler cls) throws UnsupportedOperationException;

    boolean isInstance(Object object);

    boolean isInterface();

    boolean isAbstract();

    boolean isSingleton();

    /**
     * @return <code>true</code> for classes whose values are plain data without features (primitives,
     *         strings)
     */
    boolean isPlain();

    /**
     * @return a new instance, created by the constructor without parameters
     */
    Object newInstance() throws IllegalAccessException, InstantiationException, NoSuchMethodException;

    /**
     * Deletes an instance, e.g. by removing it from its containers.
     */
    void deleteInstance(Object instance) throws ClassCastException, IllegalStateException;

    /**
     * Restores an instance deleted before.
     *
     * @return <code>true</code> if the instance was restored
     */
    boolean undelete(Object instance);

    void serialize(Object value, Appendable out) throws IOException, SerializationNotSupportedException,
            ClassCastException;

    Object deserialize(String value);

    void serialize(Object value, BinaryOutputStream out) throws IOException, SerializationNotSupportedException,
            ClassCastException;

    Object deserialize(BinaryInputStream in) throws IOException;

    void addPropertyChangeListener(Object instance, PropertyChangeListener listener);

    void addPropertyChangeListener(Object instance, String propertyName, PropertyChangeListener listener);

    void removePropertyChangeListener(Object instance, PropertyChangeListener listener);
}
