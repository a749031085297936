/*
 * Stands in for a ClassHandler declared in a configuration element, creating the real handler from
 * the element's handlerClass attribute through loadHandlerClass when resolve runs. Nearly every
 * ClassHandler method casts getResolved() to ClassHandler and forwards to it, so creation errors
 * and cast failures surface at those calls. getClassName, getFeatureAccessModule and undelete can
 * answer without the delegate, getClassName only when the classname attribute is present.
 */
package com.velmetia.extension.resolver;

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

public class ConfiguredClassHandler extends LazyExtension implements ClassHandler {
	private static final String HANDLER_CLASS_ATTRIBUTE = "handlerClass";
	private static final String CLASSNAME_ATTRIBUTE = "classname";
	
	/** Feature access module used to create the handler. */
	private final FeatureAccessModule featureAccessModule;

	/**
	 * The module is kept for getFeatureAccessModule and is also handed to createInstance when the
	 * handler class is instantiated.
	 */
	public ConfiguredClassHandler(FeatureAccessModule featureAccessModule, IConfigurationElement element) {
		super(element);
		this.featureAccessModule=featureAccessModule;
	}
	
	/**
	 * The cast throws ClassCastException if the configured class does not implement ClassHandler;
	 * a CoreException from creation passes straight up to resolve.
	 */
	protected ClassHandler loadHandlerClass() throws CoreException {
		ClassHandler handler=(ClassHandler)createInstance(featureAccessModule,element,HANDLER_CLASS_ATTRIBUTE);
			return(handler);
	}
	
	public String getClassName() {
		// Reading the attribute first gives the class name without needing the delegate; only a
		// missing attribute falls back to the delegate, and a null delegate leaves the result
		// null.
		String name = element.getAttribute(CLASSNAME_ATTRIBUTE);
		if (name == null) {
			ClassHandler handler = (ClassHandler) getResolved();
			if (handler != null) {
				name = handler.getName();
			}
		}
		return name;
	}
     
	/**
	 * Listener registration and removal are forwarded, so listeners are held by the delegate
	 * rather than by this wrapper.
	 */
	public void addPropertyChangeListener(Object hint, PropertyChangeListener listener) {
		((ClassHandler) getResolved()).addPropertyChangeListener(hint, listener);
	}

	public void addPropertyChangeListener(Object hint, String propertyName, PropertyChangeListener listener) {
		((ClassHandler) getResolved()).addPropertyChangeListener(hint, propertyName, listener);
	}

	/**
	 * Deletion is forwarded, while undelete on this wrapper returns false whatever was deleted.
	 */
	public void deleteInstance(Object instance) throws ClassCastException, IllegalStateException {
		((ClassHandler) getResolved()).deleteInstance(instance);
	}

	public Object deserialize(String document) {
		return ((ClassHandler) getResolved()).deserialize(document);
	}

	public ClassHandlerFactory getClassHandlerFactory() {
		return ((ClassHandler) getResolved()).getClassHandlerFactory();
	}

	public ConstructorHandler getConstructor(List<ClassHandler> parameterClasses) throws NoSuchMethodException {
		return ((ClassHandler) getResolved()).getConstructor(parameterClasses);
	}

	public ConstructorHandler getConstructor(String... parameterClasses) throws NoSuchMethodException {
		return ((ClassHandler) getResolved()).getConstructor(parameterClasses);
	}

	public FieldHandler getDeclaredField(String name) throws NoSuchFieldException {
		return ((ClassHandler) getResolved()).getDeclaredField(name);
	}

	public MethodHandler getDeclaredMethod(String name, String... parameterClasses) throws NoSuchMethodException {
		return ((ClassHandler) getResolved()).getDeclaredMethod(name, parameterClasses);
	}

	public ClassHandler getDeclaringClass() {
		return ((ClassHandler) getResolved()).getDeclaringClass();
	}

	/**
	 * Does not consult the delegate, so it returns the module given at construction even if the
	 * delegate reports a different one.
	 */
	public FeatureAccessModule getFeatureAccessModule() {
		return this.featureAccessModule;
	}

	public FieldHandler getField(String name) throws NoSuchFieldException {
		return ((ClassHandler) getResolved()).getField(name);
	}

	public MethodHandler getMethod(String name, List<ClassHandler> parameterClasses) throws NoSuchMethodException {
		return ((ClassHandler) getResolved()).getMethod(name, parameterClasses);
	}

	public MethodHandler getMethod(String name, String... parameterClasses) throws NoSuchMethodException {
		return ((ClassHandler) getResolved()).getMethod(name, parameterClasses);
	}

	/**
	 * getName always comes from the delegate, while getClassName prefers the configured attribute,
	 * so the two come from different sources.
	 */
	public String getName() {
		return ((ClassHandler) getResolved()).getName();
	}

	public String getPackage() {
		return ((ClassHandler) getResolved()).getPackage();
	}

	public String getSimpleName() {
		return ((ClassHandler) getResolved()).getSimpleName();
	}

	public boolean isAbstract() {
		return ((ClassHandler) getResolved()).isAbstract();
	}

	/**
	 * other is passed on unchanged; a ConfiguredClassHandler given as other reaches the delegate
	 * as the wrapper itself.
	 */
	public boolean isAssignableFrom(ClassHandler other) throws UnsupportedOperationException {
		return ((ClassHandler) getResolved()).isAssignableFrom(other);
	}

	public boolean isInstance(Object instance) {
		return ((ClassHandler) getResolved()).isInstance(instance);
	}

	public boolean isInterface() {
		return ((ClassHandler) getResolved()).isInterface();
	}

	public boolean isPlain() {
		return ((ClassHandler) getResolved()).isPlain();
	}

	public boolean isSingleton() {
		return ((ClassHandler) getResolved()).isSingleton();
	}

	/**
	 * Iterators come straight from the delegate, so their contents and removal behaviour are the
	 * delegate's.
	 */
	public Iterator<FeatureHandler> iterator() {
		return ((ClassHandler) getResolved()).iterator();
	}

	public Iterator<Annotation> iteratorOfAnnotations() {
		return ((ClassHandler) getResolved()).iteratorOfAnnotations();
	}

	public Iterator<ConstructorHandler> iteratorOfConstructors() {
		return ((ClassHandler) getResolved()).iteratorOfConstructors();
	}

	public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
		return ((ClassHandler) getResolved()).iteratorOfDeclaredAnnotations();
	}

	public Iterator<FieldHandler> iteratorOfDeclaredFields() {
		return ((ClassHandler) getResolved()).iteratorOfDeclaredFields();
	}

	public Iterator<MethodHandler> iteratorOfDeclaredMethods() {
		return ((ClassHandler) getResolved()).iteratorOfDeclaredMethods();
	}

	public Iterator<FieldHandler> iteratorOfFields() {
		return ((ClassHandler) getResolved()).iteratorOfFields();
	}


	public Iterator<MethodHandler> iteratorOfMethods() {
		return ((ClassHandler) getResolved()).iteratorOfMethods();
	}

	public Iterator<ClassHandler> iteratorOfSuperClasses() {
		return ((ClassHandler) getResolved()).iteratorOfSuperClasses();
	}

	/**
	 * Exceptions from the delegate's instantiation propagate unchanged.
	 */
	public Object newInstance() throws IllegalAccessException, InstantiationException, NoSuchMethodException {
		return ((ClassHandler) getResolved()).newInstance();
	}

	public void removePropertyChangeListener(Object hint, PropertyChangeListener listener) {
		((ClassHandler) getResolved()).removePropertyChangeListener(hint, listener);
	}

	/**
	 * Both serialize and both deserialize overloads forward, so the text and binary formats are
	 * whatever the delegate reads and writes.
	 */
	public void serialize(Object instance, Appendable document) throws IOException, SerializationNotSupportedException,
			ClassCastException {
		((ClassHandler) getResolved()).serialize(instance, document);
	}

	public void setFieldHandler(String name, FieldHandler fieldHandler) {
		((ClassHandler) getResolved()).setFieldHandler(name, fieldHandler);
	}

	/**
	 * Field and method handler overrides are installed on the delegate obtained through
	 * getResolved.
	 */
	public void setMethodHandler(MethodHandler methodHandler, String name, String... parameterClasses) {
		((ClassHandler) getResolved()).setMethodHandler(methodHandler, name, parameterClasses);
	}

	public Object deserialize(BinaryInputStream input) throws IOException {
		return ((ClassHandler) getResolved()).deserialize(input);
	}

	public void serialize(Object instance, BinaryOutputStream output) throws IOException,
			SerializationNotSupportedException, ClassCastException {
		((ClassHandler) getResolved()).serialize(instance, output);
	}

	/*
	 * Undeleting is not supported; always reports that nothing was undeleted.
	 */
	public boolean undelete(Object deleted) {
		return false;
	}

	/**
	 * Overrides the LazyExtension hook by loading the configured handler class; CoreException
	 * passes up unchanged.
	 */
	@Override
	protected Object resolve() throws CoreException {
		return loadHandlerClass();
	}
}
