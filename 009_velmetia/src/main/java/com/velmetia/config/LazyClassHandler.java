/*
 * Stands in for a class handler declared by a configuration element and builds the real handler
 * from the handlerClass attribute when a method needs it. Nearly every ClassHandler method casts
 * resolve() from the LazyDelegate base to ClassHandler and forwards its arguments unchanged, and
 * parse() supplies that object through loadHandlerClass. getClassName reads the classname
 * attribute first, so the name can be known without building the handler. getFeatureAccessModule
 * and undelete answer from this object alone and never resolve.
 */
package com.velmetia.config;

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

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class LazyClassHandler extends LazyDelegate implements ClassHandler {
	/**
	 * Attribute naming the handler implementation; createExecutable reads it together with the
	 * access module.
	 */
	private static final String CLASS_ATTRIBUTE = "handlerClass";
	/**
	 * Optional attribute that lets getClassName answer without building the handler.
	 */
	private static final String CLASS_NAME_ATTRIBUTE = "classname";

	/**
	 * Passed to createExecutable when the handler is built, and returned by
	 * getFeatureAccessModule.
	 */
	private final FeatureAccessModule accessModule;

	public LazyClassHandler(final FeatureAccessModule accessModule,
			final IConfigurationElement configurationElement) {
		super(configurationElement);
		this.accessModule = accessModule;
	}

	/**
	 * The created object must implement ClassHandler, or the cast throws ClassCastException; a
	 * CoreException from createExecutable reaches the caller of parse.
	 */
	protected ClassHandler loadHandlerClass() throws CoreException {
		return (ClassHandler) createExecutable(accessModule,
				configurationElement, CLASS_ATTRIBUTE);
	}

	public String getClassName() {
		String className = configurationElement
				.getAttribute(CLASS_NAME_ATTRIBUTE);
		// With classname="x.Y" the method returns "x.Y" and nothing is resolved; without the
		// attribute the real handler is resolved and asked for its name.
		if (className == null) {
			// fallback to resolved name
			final ClassHandler handler = (ClassHandler) resolve();
			// If resolve() yields null, the method returns null instead of failing.
			if (handler != null) {
				className = handler.getName();
			}
		}
		return className;
	}

	/**
	 * @see com.velmetia.features.ClassHandler#addPropertyChangeListener(java.lang.Object,
	 *      java.beans.PropertyChangeListener)
	 */
	@Override
	public void addPropertyChangeListener(final Object object,
			final PropertyChangeListener listener) {
		((ClassHandler) resolve()).addPropertyChangeListener(object, listener);
	}

	/**
	 * @see com.velmetia.features.ClassHandler#addPropertyChangeListener(java.lang.Object,
	 *      java.lang.String, java.beans.PropertyChangeListener)
	 */
	@Override
	public void addPropertyChangeListener(final Object object,
			final String fieldName, final PropertyChangeListener listener) {
		((ClassHandler) resolve()).addPropertyChangeListener(object,
				fieldName, listener);
	}

	/**
	 * @see com.velmetia.features.ClassHandler#deleteInstance(java.lang.Object)
	 */
	@Override
	public void deleteInstance(final Object object) throws ClassCastException,
			IllegalStateException {
		((ClassHandler) resolve()).deleteInstance(object);
	}

	/**
	 * @see com.velmetia.features.ClassHandler#deserialize(java.lang.String)
	 */
	@Override
	public Object deserialize(final String serialized) {
		// Decoding the string form is left entirely to the resolved handler.
		return ((ClassHandler) resolve()).deserialize(serialized);
	}

	/**
	 * @see com.velmetia.features.ClassHandler#getClassHandlerFactory()
	 */
	@Override
	public ClassHandlerFactory getClassHandlerFactory() {
		// Returns the resolved handler's factory, not one tied to this wrapper.
		return ((ClassHandler) resolve()).getClassHandlerFactory();
	}

	/**
	 * @see com.velmetia.features.ClassHandler#getConstructor(java.util.List)
	 */
	@Override
	public ConstructorHandler getConstructor(final List<ClassHandler> arguments)
			throws NoSuchMethodException {
		// Lookup by argument handlers; a NoSuchMethodException from the real handler passes
		// through unchanged.
		return ((ClassHandler) resolve()).getConstructor(arguments);
	}

	/**
	 * @see com.velmetia.features.ClassHandler#getConstructor(java.lang.String[])
	 */
	@Override
	public ConstructorHandler getConstructor(final String... arguments)
			throws NoSuchMethodException {
		// Same lookup by argument type names.
		return ((ClassHandler) resolve()).getConstructor(arguments);
	}

	/**
	 * @see com.velmetia.features.ClassHandler#getDeclaredField(java.lang.String)
	 */
	@Override
	public FieldHandler getDeclaredField(final String name)
			throws NoSuchFieldException {
		// Declared-only field lookup, kept apart from getField, which the real handler answers in
		// its own way.
		return ((ClassHandler) resolve()).getDeclaredField(name);
	}

	/**
	 * @see com.velmetia.features.ClassHandler#getDeclaredMethod(java.lang.String,
	 *      java.lang.String[])
	 */
	@Override
	public MethodHandler getDeclaredMethod(final String name,
			final String... arguments) throws NoSuchMethodException {
		// Forwards the method name and argument type names as given.
		return ((ClassHandler) resolve()).getDeclaredMethod(name, arguments);
	}

	/**
	 * @see com.velmetia.features.ClassHandler#getDeclaringClass()
	 */
	@Override
	public ClassHandler getDeclaringClass() {
		// Forwarded, so any declaring class comes from the real handler.
		return ((ClassHandler) resolve()).getDeclaringClass();
	}

	/**
	 * Answered from the constructor argument without resolving, unlike the forwarded methods.
	 */
	public FeatureAccessModule getFeatureAccessModule() {
		return accessModule;
	}

	/**
	 * @see com.velmetia.features.ClassHandler#getField(java.lang.String)
	 */
	@Override
	public FieldHandler getField(final String name)
			throws NoSuchFieldException {
		// A NoSuchFieldException from the real handler passes through unchanged.
		return ((ClassHandler) resolve()).getField(name);
	}

	/**
	 * @see com.velmetia.features.ClassHandler#getMethod(java.lang.String,
	 *      java.util.List)
	 */
	@Override
	public MethodHandler getMethod(final String name,
			final List<ClassHandler> arguments) throws NoSuchMethodException {
		// Lookup by argument handlers; the overload below takes type names.
		return ((ClassHandler) resolve()).getMethod(name, arguments);
	}

	/**
	 * @see com.velmetia.features.ClassHandler#getMethod(java.lang.String,
	 *      java.lang.String[])
	 */
	@Override
	public MethodHandler getMethod(final String name,
			final String... arguments) throws NoSuchMethodException {
		return ((ClassHandler) resolve()).getMethod(name, arguments);
	}

	/**
	 * @see com.velmetia.features.ClassHandler#getName()
	 */
	@Override
	public String getName() {
		// Always resolves, unlike getClassName, which may answer from the classname attribute.
		return ((ClassHandler) resolve()).getName();
	}

	/**
	 * @see com.velmetia.features.ClassHandler#getPackage()
	 */
	@Override
	public String getPackage() {
		// The package comes from the real handler, not from the configuration element.
		return ((ClassHandler) resolve()).getPackage();
	}

	/**
	 * @see com.velmetia.features.ClassHandler#getSimpleName()
	 */
	@Override
	public String getSimpleName() {
		return ((ClassHandler) resolve()).getSimpleName();
	}

	/**
	 * @see com.velmetia.features.ClassHandler#isAbstract()
	 */
	@Override
	public boolean isAbstract() {
		// Each of these type predicates resolves the handler before answering.
		return ((ClassHandler) resolve()).isAbstract();
	}

	/**
	 * @see com.velmetia.features.ClassHandler#isAssignableFrom(com.velmetia.features.ClassHandler)
	 */
	@Override
	public boolean isAssignableFrom(final ClassHandler cls) throws UnsupportedOperationException {
		// An UnsupportedOperationException from the real handler reaches the caller.
		return ((ClassHandler) resolve()).isAssignableFrom(cls);
	}

	/**
	 * Membership is judged by the real handler.
	 */
	@Override
	public boolean isInstance(final Object object) {
		return ((ClassHandler) resolve()).isInstance(object);
	}

	@Override
	public boolean isInterface() {
		return ((ClassHandler) resolve()).isInterface();
	}

	@Override
	public boolean isPlain() {
		return ((ClassHandler) resolve()).isPlain();
	}

	@Override
	public boolean isSingleton() {
		// Singleton status is decided by the real handler.
		return ((ClassHandler) resolve()).isSingleton();
	}

	/**
	 * @see com.velmetia.features.ClassHandler#iterator()
	 */
	@Override
	public Iterator<FeatureHandler> iterator() {
		// The iterator comes from the real handler, so all features it lists belong to that
		// handler.
		return ((ClassHandler) resolve()).iterator();
	}

	@Override
	public Iterator<Annotation> iteratorOfAnnotations() {
		return ((ClassHandler) resolve()).iteratorOfAnnotations();
	}

	/**
	 * @see com.velmetia.features.ClassHandler#iteratorOfConstructors()
	 */
	@Override
	public Iterator<ConstructorHandler> iteratorOfConstructors() {
		// Constructors come from the real handler, as with the other iterators here.
		return ((ClassHandler) resolve()).iteratorOfConstructors();
	}

	@Override
	public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
		return ((ClassHandler) resolve()).iteratorOfDeclaredAnnotations();
	}

	/**
	 * @see com.velmetia.features.ClassHandler#iteratorOfDeclaredFields()
	 */
	@Override
	public Iterator<FieldHandler> iteratorOfDeclaredFields() {
		return ((ClassHandler) resolve()).iteratorOfDeclaredFields();
	}

	/**
	 * @see com.velmetia.features.ClassHandler#iteratorOfDeclaredMethods()
	 */
	@Override
	public Iterator<MethodHandler> iteratorOfDeclaredMethods() {
		return ((ClassHandler) resolve()).iteratorOfDeclaredMethods();
	}

	/**
	 * @see com.velmetia.features.ClassHandler#iteratorOfFields()
	 */
	@Override
	public Iterator<FieldHandler> iteratorOfFields() {
		return ((ClassHandler) resolve()).iteratorOfFields();
	}

	/**
	 * @see com.velmetia.features.ClassHandler#iteratorOfMethods()
	 */
	@Override
	public Iterator<MethodHandler> iteratorOfMethods() {
		return ((ClassHandler) resolve()).iteratorOfMethods();
	}

	/**
	 * @see com.velmetia.features.ClassHandler#iteratorOfSuperClasses()
	 */
	@Override
	public Iterator<ClassHandler> iteratorOfSuperClasses() {
		// Superclasses are listed by the real handler.
		return ((ClassHandler) resolve()).iteratorOfSuperClasses();
	}

	/**
	 * @see com.velmetia.features.ClassHandler#newInstance()
	 */
	@Override
	public Object newInstance() throws IllegalAccessException,
			InstantiationException, NoSuchMethodException {
		// Instance creation and all three checked exceptions come from the real handler.
		return ((ClassHandler) resolve()).newInstance();
	}

	/**
	 * @see com.velmetia.features.ClassHandler#removePropertyChangeListener(java.lang.Object,
	 *      java.beans.PropertyChangeListener)
	 */
	@Override
	public void removePropertyChangeListener(final Object object,
			final PropertyChangeListener listener) {
		((ClassHandler) resolve()).removePropertyChangeListener(object, listener);
	}

	/**
	 * @see com.velmetia.features.ClassHandler#serialize(java.lang.Object, java.lang.Appendable)
	 */
	@Override
	public void serialize(final Object object, final Appendable buffer)
			throws IOException, SerializationNotSupportedException,
			ClassCastException {
		((ClassHandler) resolve()).serialize(object, buffer);
	}

	/**
	 * @see com.velmetia.features.ClassHandler#setFieldHandler(java.lang.String,
	 *      com.velmetia.features.FieldHandler)
	 */
	@Override
	public void setFieldHandler(final String name,
			final FieldHandler handler) {
		((ClassHandler) resolve()).setFieldHandler(name,
				handler);
	}

	/**
	 * @see com.velmetia.features.ClassHandler#setMethodHandler(com.velmetia.features.MethodHandler,
	 *      java.lang.String,
	 *      java.lang.String[])
	 */
	@Override
	public void setMethodHandler(final MethodHandler handler,
			final String name, final String... arguments) {
		((ClassHandler) resolve()).setMethodHandler(handler, name, arguments);
	}

	/**
	 * Not forwarded: always returns false and never builds the real handler.
	 */
	public boolean undelete(final Object object) {
		return false;
	}

	@Override
	protected Object parse() throws CoreException {
		// Builds the real handler for resolve(); see loadHandlerClass for the failures it can
		// raise.
		return loadHandlerClass();
	}

	@Override
	public Object deserialize(BinaryInputStream in) throws IOException {
		// Binary counterpart of deserialize(String), forwarded the same way.
		return ((ClassHandler) resolve()).deserialize(in);
	}

	/**
	 * Binary counterpart of serialize(Object, Appendable); exceptions from the real handler pass
	 * through.
	 */
	@Override
	public void serialize(Object instance, BinaryOutputStream out)
			throws IOException, SerializationNotSupportedException,
			ClassCastException {
		((ClassHandler) resolve()).serialize(instance, out);
	}
}
