/*
 * Adapts an Ecore EClass to the ClassHandler abstraction: instances come from the EClass's package
 * factory, fields map to structural features, methods map to EOperations, and super classes come
 * from the Ecore super types or else from the Java instance class. The handler is registered with
 * the feature access module under its EClass when built. setEClassifier moves that registration
 * whenever the classifier is swapped. Accessors that need the real class call loadProxy first so a
 * proxy EClass is resolved. Property change listeners are bridged by attaching an EMF adapter to
 * each observed object, which turns notifications into PropertyChangeEvents.
 */
package com.velmetia.emf;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.ConstructorHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EParameter;
import org.eclipse.emf.ecore.EStructuralFeature;

public class ClassHandlerImpl
extends AbstractEClassHandler
{
	/**
	 * The classifier this handler stands for; it may be a proxy until resolved, and setEClassifier
	 * replaces it.
	 */
	private EClass eClass;
	/**
	 * The single no-argument constructor handler, built once and returned by every successful
	 * createConstructor call.
	 */
	private ClassConstructorHandler constructorHandler;

	protected ClassHandlerImpl(EClass e, DefaultFeatureAccessModule accessModule, PackageHandlerFactory packageFactory) {
		super(accessModule, packageFactory, toUriString(e));
		this.eClass=e;
		constructorHandler = new ClassConstructorHandler(this);
		// Registers this handler with the module under its EClass; setEClassifier keeps that
		// registration in step when the classifier changes.
		accessModule.registerClassHandlerType(this,e);
	}
	public EClass getEClass() {
		return eClass;
	}
	/**
	 * Resolves a proxy first via loadProxy, then returns the current eClass; use this rather than
	 * getEClass when features or the package are needed.
	 */
	public EClass getResolvedEClass() {
		loadProxy();
		return eClass;
	}
	@Override
	protected void setEClassifier(EClassifier eClassifier) {
		// Drops the registration for the old classifier before switching, so the module does not
		// keep the handler under both the old and the new EClass; a null classifier leaves the
		// handler unregistered.
		if(eClass!=null){
			getFeatureAccessModule().unregisterClassHandlerType(this, eClass);
		}
		this.eClass=(EClass)eClassifier;
		if(eClassifier!=null){
			getFeatureAccessModule().registerClassHandlerType(this, eClassifier);
		}
	}

	@Override
	protected ConstructorHandler createConstructor(List<ClassHandler> parameters) throws NoSuchMethodException {
		// Only the empty parameter list is supported; any argument types make the lookup fail with
		// NoSuchMethodException.
		if(!parameters.isEmpty()){
			throw new NoSuchMethodException("Constructor parameters not implemented");
		}
		return constructorHandler;
	}
	@Override
	public Object newInstance() throws IllegalAccessException, InstantiationException, NoSuchMethodException {
		// Creation goes through the EFactory of the resolved class's package, so a generated
		// package yields its generated implementation object and a dynamic package a dynamic
		// EObject.
		EClass resolved = getResolvedEClass();
		return resolved.getEPackage().getEFactoryInstance().create(resolved);
	}
	@Override
	protected FieldHandler loadField(String fName) throws NoSuchFieldException {
		// getEStructuralFeature also finds inherited features, so the containing-class check
		// narrows the lookup to features declared by this class; for example, a feature inherited
		// from a super type throws here.
		EStructuralFeature feature = getResolvedEClass().getEStructuralFeature(fName);
		if(feature==null) throw new NoSuchFieldException("No feature in class "+getName()+": "+fName);
		if(feature.getEContainingClass()!= getResolvedEClass()) throw new NoSuchFieldException("Not a declared feature");
		// Multi-valued features get a list-based handler; single-valued ones get an
		// operation-based handler.
		if(feature.isMany()){
			return new EObjectListFieldHandler(this, feature);
		} else {
			return new OperationFieldHandler(this, feature);
		}
	}
	@Override
	protected MethodHandler doLoadMethod(String methodName, List<ClassHandler> parameters) throws NoSuchMethodException {
		MethodHandler method;
		try {
			// A ClassNotFoundException while building the EmfOperation is reported as a parameter
			// class that could not be found.
			method = new EmfOperation(this, methodName, parameters);
		} catch (ClassNotFoundException e) {
			// Only in debugging mode is the cause kept. Otherwise the shared
			// noSuchMethodException is thrown without per-call detail.
			if(getFeatureAccessModule().isDebuggingEnabled()){
				NoSuchMethodException nsme = new NoSuchMethodException("Class of a parameter not found: "+e.getMessage());
				nsme.initCause(e);
				throw nsme;
			} else {
				throw noSuchMethodException;
			}
		}
		return method;
	}
	@Override
	protected void doLoadConstructors(){
	}
	@Override
	protected void doLoadFields() {
		// Requests each declared feature by name through getDeclaredField; failures are printed,
		// and the loop goes on with the rest.
		for(Iterator<EStructuralFeature> it = eClass.getEStructuralFeatures().iterator();it.hasNext();){
			EStructuralFeature f = it.next();
			String name = f.getName();
			try {
				this.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	protected void doLoadMethods() {
		// For each declared EOperation, builds the parameter handlers in parameter order and asks
		// lookupDeclaredMethod for that signature; a failure for one operation is printed, and the
		// others still load.
		for(Iterator<EOperation> it = eClass.getEOperations().iterator();it.hasNext();){
			EOperation f = it.next();
			try {
				String name = f.getName();
				ArrayList<ClassHandler> params = new ArrayList<ClassHandler>();
				for(Iterator<EParameter> it2= f.getEParameters().iterator();it2.hasNext();){
					EParameter p = it2.next();
					params.add(findClassifierHandler(p.getEType()));
				}
				this.lookupDeclaredMethod(name, params);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	protected void doLoadSuperClasses() {
		EList<EClass> superTypes = eClass.getESuperTypes();
		// Ecore super types take precedence: when any exist, they are the only super classes
		// added, and the Java hierarchy is not consulted.
		if(superTypes.size()>0){
			for(Iterator<EClass> it = superTypes.iterator();it.hasNext();){
				EClass st = it.next();
				try {
					addSuperClass(findClassifierHandler(st));
				} catch (ClassNotFoundException e) {
					// This should not happen!
					throw new RuntimeException("Classloader problems?",e);
				}
			}
			return;
		}
		// Without Ecore super types, the Java instance class supplies its super class and its
		// directly implemented interfaces; for example, an instance class extending Object with
		// one interface adds two super class handlers.
		Class<?> clazz = eClass.getInstanceClass();
		// For dynamic classes the instance class is null and Object is used as super type.
		if(clazz != null){
			clazz=clazz.getSuperclass();
			if(clazz != null){
				try {
					ClassHandler ct = getFeatureAccessModule().getClassHandlerForType(clazz);
					addSuperClass(ct);
				} catch (ClassNotFoundException e) {
					// This should not happen!
					throw new RuntimeException("Classloader problems?",e);
				}
			}
			for(Class<?> i : eClass.getInstanceClass().getInterfaces()){
				try {
					ClassHandler ct = getFeatureAccessModule().getClassHandlerForType(i);
					addSuperClass(ct);
				} catch (ClassNotFoundException e) {
					// This should not happen!
					throw new RuntimeException("Classloader problems?",e);
				}
			}
		} else {
			// Fall back to Object
			try {
				addSuperClass(getFeatureAccessModule().getClassHandler(Object.class.getName()));
			} catch (ClassNotFoundException e) {
				// This should not happen!
				throw new RuntimeException("Classloader problems?",e);
			}
		}
	}
	@Override
	public Object deserialize(String s) {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean isAbstract() {
		return eClass.isAbstract();
	}
	@Override
	public boolean isInterface() {
		return eClass.isInterface();
	}
	@Override
	public void serialize(Object o, Appendable b) throws IOException {
		throw new UnsupportedOperationException();
	}
	@Override
	public void deleteInstance(Object obj) throws ClassCastException,
					IllegalStateException {
		// nothing to do
	}
	/**
	 * Each call adds a new adapter, so registering the same listener twice delivers each change
	 * twice, while removePropertyChangeListener removes one adapter per call.
	 */
	@Override
	public void addPropertyChangeListener(Object object,
					PropertyChangeListener listener) {
		((EObject)object).eAdapters().add(new PropertyChangeAdapter(listener));
	}
	@Override
	public void addPropertyChangeListener(Object object, String propName,
					PropertyChangeListener listener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removePropertyChangeListener(Object object,
					PropertyChangeListener listener) {
		// Removes only the first adapter wrapping an equal listener; the break also stops
		// iteration right after the list is modified.
		EList<Adapter> list = ((EObject)object).eAdapters();
		for(Iterator<Adapter> it = list.iterator();it.hasNext();){
			Adapter a = it.next();
			if( a instanceof PropertyChangeAdapter && listener.equals(((PropertyChangeAdapter)a).getListener())){
				list.remove(a);
				break;
			}
		}
	}
	/**
	 * Bridges EMF notifications to a java.beans listener: the old and new values come from the
	 * notification, and the EMF event type is stored as the propagation id so listeners can tell
	 * sets, adds and removes apart.
	 */
	private class PropertyChangeAdapter
					extends AdapterImpl {
		private final PropertyChangeListener listener;

		public PropertyChangeListener getListener() {
			return listener;
		}
		private PropertyChangeAdapter(PropertyChangeListener listener) {
			this.listener = listener;
		}

		@Override
		public void notifyChanged(Notification notification) {
			Object feature = notification.getFeature();
			String name;
			if(feature instanceof ENamedElement){
				name = ((ENamedElement)feature).getName();
			} else {
				// A feature without a name is reported by its numeric feature ID, relative to
				// getOwnerClass().
				name = Integer.toString(notification.getFeatureID(getOwnerClass()));
			}
			PropertyChangeEvent event = new PropertyChangeEvent(notification.getNotifier(), name, notification.getOldValue(), notification.getNewValue());
			event.setPropagationId(notification.getEventType());
			listener.propertyChange(event);
		}

	}
	/**
	 * getEClassifier and getProxy return the possibly unresolved EClass, while
	 * getResolvedClassifier resolves it first.
	 */
	@Override
	public EClassifier getEClassifier() {
		return getEClass();
	}
	@Override
	public EObject getProxy() {
		return getEClass();
	}
	@Override
	public EClassifier getResolvedClassifier() {
		return getResolvedEClass();
	}
}
