/*
 * Wraps a ReflectiveClassHandler and passes each call, with its arguments and any exception it
 * throws, straight to the wrapped handler, returning that handler's result untouched. The wrapper
 * adds no state beyond the reference to that handler. Two wrappers around the same handler
 * therefore see the same fields, methods, listeners and instances.
 */
package com.velmetia.layout;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.ConstructorHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.error.SerializationNotSupportedException;
import com.velmetia.features.io.BinaryInputStream;
import com.velmetia.features.io.BinaryOutputStream;
import com.velmetia.obf.handlers.ReflectiveClassHandler;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Forwards every ReflectiveClassHandler call unchanged to a wrapped node. Subclasses can override single
 * methods and keep the rest of the wrapped node's behaviour.
 */
public class DelegatingClassHandler implements ReflectiveClassHandler {
/**
 * This is the only state: the handler that receives every call. It is set once in the constructor
 * and never replaced, because it is private and has no setter.
 */
private ReflectiveClassHandler delegate;

/**
 * No null check is done here, so a null argument only shows up when the first forwarded call
 * throws NullPointerException.
 */
public DelegatingClassHandler(ReflectiveClassHandler namedNode) {
  delegate = namedNode;
}

@Override
public Iterator<Annotation> iteratorOfAnnotations() {
  return delegate.iteratorOfAnnotations();
}
@Override
public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
  return delegate.iteratorOfDeclaredAnnotations();
}
@Override
public String getName() {
  return delegate.getName();
}
@Override
public String getSimpleName() {
  return delegate.getSimpleName();
}
@Override
public ClassHandler getDeclaringClass() {
  return delegate.getDeclaringClass();
}
@Override
public String getPackage() {
  return delegate.getPackage();
}
/**
 * Lookup failures are not caught: NoSuchFieldException from the wrapped handler reaches the caller
 * as it is. The same holds for the method and constructor lookups below.
 */
@Override
public FieldHandler getField(String name) throws NoSuchFieldException {
  return delegate.getField(name);
}
@Override
public FieldHandler getDeclaredField(String name) throws NoSuchFieldException {
  return delegate.getDeclaredField(name);
}
/**
 * Instance creation, deletion and undelete all go to the same wrapped handler, so these three
 * calls work together exactly as they do on that handler.
 */
@Override
public Object newInstance() throws IllegalAccessException, InstantiationException, NoSuchMethodException {
  return delegate.newInstance();
}
@Override
public void deleteInstance(Object instance) throws ClassCastException, IllegalStateException {
  delegate.deleteInstance(instance);
}
@Override
public boolean isSingleton() {
  return delegate.isSingleton();
}
@Override
public boolean isInterface() {
  return delegate.isInterface();
}
@Override
public boolean isAbstract() {
  return delegate.isAbstract();
}
@Override
public FeatureAccessModule getFeatureAccessModule() {
  return delegate.getFeatureAccessModule();
}
@Override
public ClassHandlerFactory getClassHandlerFactory() {
  return delegate.getClassHandlerFactory();
}
@Override
public Iterator<FeatureHandler> iterator() {
  return delegate.iterator();
}
@Override
public Iterator<FieldHandler> iteratorOfFields() {
  return delegate.iteratorOfFields();
}
@Override
public Iterator<FieldHandler> iteratorOfDeclaredFields() {
  return delegate.iteratorOfDeclaredFields();
}
/**
 * Both serialize overloads and both deserialize overloads forward unchanged. The text form writes
 * into the caller's Appendable and the binary form into the caller's stream, and the wrapper
 * neither flushes nor closes either one.
 */
@Override
public void serialize(Object value, Appendable buf) throws IOException, SerializationNotSupportedException,
    ClassCastException {
  delegate.serialize(value, buf);
}
@Override
public void serialize(Object value, BinaryOutputStream out) throws IOException,
    SerializationNotSupportedException, ClassCastException {
  delegate.serialize(value, out);
}
@Override
public Object deserialize(String valueStr) {
  return delegate.deserialize(valueStr);
}
@Override
public Object deserialize(BinaryInputStream buf) throws IOException {
  return delegate.deserialize(buf);
}
/**
 * The varargs array of parameter type names is passed on as the same array object, not as a copy.
 */
@Override
public MethodHandler getMethod(String name, String... paramTypeNames) throws NoSuchMethodException {
  return delegate.getMethod(name, paramTypeNames);
}
@Override
public MethodHandler getMethod(String name, List<ClassHandler> parameters)
    throws NoSuchMethodException {
  return delegate.getMethod(name, parameters);
}
@Override
public MethodHandler getDeclaredMethod(String name, String... paramTypeNames)
    throws NoSuchMethodException {
  return delegate.getDeclaredMethod(name, paramTypeNames);
}
@Override
public Iterator<MethodHandler> iteratorOfMethods() {
  return delegate.iteratorOfMethods();
}
@Override
public Iterator<MethodHandler> iteratorOfDeclaredMethods() {
  return delegate.iteratorOfDeclaredMethods();
}
/**
 * The wrapped handler may throw UnsupportedOperationException here, and the wrapper does not turn
 * it into false.
 */
@Override
public boolean isAssignableFrom(ClassHandler otherClass) throws UnsupportedOperationException {
  return delegate.isAssignableFrom(otherClass);
}
@Override
public Iterator<ClassHandler> iteratorOfSuperClasses() {
  return delegate.iteratorOfSuperClasses();
}
@Override
public ConstructorHandler getConstructor(String... paramTypeNames) throws NoSuchMethodException {
  return delegate.getConstructor(paramTypeNames);
}
@Override
public ConstructorHandler getConstructor(List<ClassHandler> parameters)
    throws NoSuchMethodException {
  return delegate.getConstructor(parameters);
}
@Override
public Iterator<ConstructorHandler> iteratorOfConstructors() {
  return delegate.iteratorOfConstructors();
}
/**
 * Listener registration and removal both go to the wrapped handler, and this wrapper keeps no
 * listener list of its own.
 */
@Override
public void addPropertyChangeListener(Object object, PropertyChangeListener listener) {
  delegate.addPropertyChangeListener(object, listener);
}
@Override
public void addPropertyChangeListener(Object object, String propertyName,
    PropertyChangeListener listener) {
  delegate.addPropertyChangeListener(object, propertyName, listener);
}
@Override
public void removePropertyChangeListener(Object object, PropertyChangeListener listener) {
  delegate.removePropertyChangeListener(object, listener);
}
@Override
public boolean isInstance(Object object) {
  return delegate.isInstance(object);
}
/**
 * The replacement is passed to the wrapped handler and the wrapper records nothing, so later
 * lookups through the wrapper return whatever the wrapped handler then holds.
 */
@Override
public void setFieldHandler(String name, FieldHandler handler) {
  delegate.setFieldHandler(name, handler);
}
@Override
public void setMethodHandler(MethodHandler handler, String name, String... paramTypeNames) {
  delegate.setMethodHandler(handler, name, paramTypeNames);
}
@Override
public boolean isPlain() {
  return delegate.isPlain();
}
@Override
public boolean undelete(Object instance) {
  return delegate.undelete(instance);
}
@Override
public Class<?> getOwnerClass() {
  return delegate.getOwnerClass();
}
/**
 * This wrapper caches nothing, so preparing the delegate is all that is needed.
 */
@Override
public void prepare() {
  delegate.prepare();
}
}
