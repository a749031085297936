/*
 * Adapts an EMF EClass to the feature-access ClassHandler model. Fields come from the class's own
 * structural features and methods from its operations. Super classes come from the EMF supertypes
 * or, if there are none, from the instance class's Java hierarchy. On construction the handler
 * registers itself with the feature-access module for its EClass, and setEClass moves that
 * registration when the class is swapped. Instances are created through the package's EFactory,
 * and property-change listeners are attached as EMF adapters that turn notifications into
 * PropertyChangeEvents.
 */
package com.velmetia.obf.ecore;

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

public class EClassHandler extends EcoreClassHandler
{
	/**
	 * Can be replaced by setEClass; the module's registration is kept in step with it.
	 */
	private EClass eClass;
	/**
	 * Created once per handler and returned for every constructor request with no parameters.
	 */
	private DefaultConstructorHandler constructorHandler;

	/**
	 * The type name is taken from the EClass before the field is set. Registration with the module
	 * is the last step.
	 */
	protected EClassHandler(EClass eClass, DefaultFeatureAccessModule featureAccess, PackageClassHandlerFactory featureAccessModule)
	{
		super(featureAccess, featureAccessModule, getTypeName(eClass));
		this.eClass = eClass;
		this.constructorHandler = new DefaultConstructorHandler(this);
		featureAccess.registerClassHandlerType(this, eClass);
	}
	public EClass getEModelClass()
	{
		return eClass;
	}
	/**
	 * Calls the inherited resolve() before reading the field, whereas getEModelClass,
	 * getProxyObject and getClassifier read it directly.
	 */
	public EClass getEClass()
	{
		resolve();
		return eClass;
	}

	/**
	 * The old class is unregistered before the new one is registered, so the module never holds
	 * both for this handler. Passing null clears the registration.
	 */
	protected void setEClass(EClassifier eClass)
	{
		if (this.eClass != null)
			getFeatureAccessModule().unregisterClassHandlerType(this, this.eClass);

		this.eClass = (EClass)eClass;

		if (eClass != null)
			getFeatureAccessModule().registerClassHandlerType(this, eClass);
	}
	/**
	 * Only the empty parameter list is accepted; any parameters give NoSuchMethodException.
	 */
	protected ConstructorHandler createConstructor(List<ClassHandler> parameterTypes) throws NoSuchMethodException
	{
		if (!parameterTypes.isEmpty())
			throw new NoSuchMethodException("Constructor parameters not implemented");

		return constructorHandler;
	}

	public Object newInstance() throws IllegalAccessException, InstantiationException, NoSuchMethodException
	{
		// Creates the object through the package's factory, resolving the class first.
		EClass resolved = getEClass();
		return resolved.getEPackage().getEFactoryInstance().create(resolved);
	}

	/**
	 * Only features declared by this EClass itself are accepted; an inherited feature found by
	 * name is rejected. Multi-valued features get an EcoreCollectionFeatureHandler and
	 * single-valued ones a DerivedFieldHandler.
	 */
	protected FieldHandler loadField(String name) throws NoSuchFieldException
	{
		EStructuralFeature feature = getEClass().getEStructuralFeature(name);

		if (feature == null)
			throw new NoSuchFieldException("No feature in class " + getName() + ": " + name);
		if (feature.getEContainingClass() != getEClass())
			throw new NoSuchFieldException("Not a declared feature");

		if (feature.isMany())
			return new EcoreCollectionFeatureHandler(this, feature);

		return new DerivedFieldHandler(this, feature);
	}
	/**
	 * A ClassNotFoundException raised while building the operation handler becomes a
	 * NoSuchMethodException. With debugging enabled, that exception names the missing class and
	 * keeps the original as its cause.
	 */
	protected MethodHandler doLoadMethod(String name, List<ClassHandler> parameterTypes) throws NoSuchMethodException
	{
		try {
			return new EcoreOperationHandler(this, name, parameterTypes);
		}
		catch (ClassNotFoundException e) {
			if (!getFeatureAccessModule().isDebuggingEnabled())
				throw noSuchMethodException;

			NoSuchMethodException e1 = new NoSuchMethodException("Class of a parameter not found: " + e.getMessage());
			e1.initCause(e);
			throw e1;
		}

	}

	protected void doLoadConstructors()
	{
	}
	/**
	 * getEStructuralFeatures lists only the class's own features, matching the declared-only check
	 * in loadField. Each name goes through getDeclaredField so that it is loaded. A failure is
	 * printed and the loop continues with the next feature.
	 */
	protected void doLoadFields()
	{
		EList<EStructuralFeature> features = eClass.getEStructuralFeatures();
		for (Iterator<EStructuralFeature> i = features.iterator(); i.hasNext();) 
		{
			EStructuralFeature eStructuralFeature = i.next();
			String fieldName = eStructuralFeature.getName();
			try 
			{
				getDeclaredField(fieldName);
			}
			catch (NoSuchFieldException e) 
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Each parameter's EType is mapped to a class handler before the method lookup. A lookup
	 * failure of either kind is printed and only that operation is skipped.
	 */
	protected void doLoadMethods()
	{
		EList<EOperation> operations = eClass.getEOperations();
		for (Iterator<EOperation> i = operations.iterator(); i.hasNext();) 
		{
			EOperation eOperation = i.next();
			try 
			{
				String name = eOperation.getName();
				ArrayList<ClassHandler> params = new ArrayList<ClassHandler>();
				EList<EParameter> parameters = eOperation.getEParameters();
				for (Iterator<EParameter> j = parameters.iterator(); j.hasNext();) 
				{
					EParameter eParameter = j.next();
					params.add(getClassHandlerFor(eParameter.getEType()));
				}
				lookupDeclaredMethod(name, params);
			}
			catch (NoSuchMethodException e) 
			{
				e.printStackTrace();
			}
			catch (ClassNotFoundException e) 
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Unlike fields and methods, a class-lookup failure here is rethrown as RuntimeException. For
	 * example, an EClass with no supertypes and instance class java.util.ArrayList gets
	 * AbstractList plus the interfaces ArrayList declares directly (List, RandomAccess, Cloneable,
	 * Serializable). With neither supertypes nor an instance class, the class gets Object as its
	 * only super class.
	 */
	protected void doLoadSuperClasses()
	{
		EList<EClass> superTypes = eClass.getESuperTypes();
		if (superTypes.size() > 0)
		{
			for (Iterator<EClass> i = superTypes.iterator(); i.hasNext();) 
			{
				EClass superClass = i.next();
				try
				{
					ClassHandler superType = getClassHandlerFor(superClass);
					addSuperClass(superType);
				}
				catch (ClassNotFoundException e)
				{
					throw new RuntimeException("Classloader problems?", e);
				}
			}
		}
		else
		{
			Class jc = eClass.getInstanceClass();
			if (jc != null)
			{
				Class superClass = jc.getSuperclass();
				if (superClass != null)
				{
					try
					{
						addSuperClass(getFeatureAccessModule().getClassHandlerForType(superClass));
					}
					catch (ClassNotFoundException e)
					{
						throw new RuntimeException("Classloader problems?", e);
					}
				}
				for (Class i : eClass.getInstanceClass().getInterfaces()) 
				{
					try
					{
						addSuperClass(getFeatureAccessModule().getClassHandlerForType(i));
					}
					catch (ClassNotFoundException e)
					{
						throw new RuntimeException("Classloader problems?", e);
					}
				}
			}
			else
			{
				try
				{
					addSuperClass(getFeatureAccessModule().getClassHandler(Object.class.getName()));
				}
				catch (ClassNotFoundException e)
				{
					throw new RuntimeException("Classloader problems?", e);
				}
			}
		}
	}
	public Object deserialize(String value)
	{
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean isAbstract()
	{
		return eClass.isAbstract();
	}
	public boolean isInterface()
	{
		return eClass.isInterface();
	}
	public void serialize(Object value, Appendable host) throws IOException
	{
		throw new UnsupportedOperationException();
	}
	public void deleteInstance(Object instance) throws ClassCastException, IllegalStateException
	{
	}
	/**
	 * Adds a new adapter on every call, so registering the same listener twice produces two events
	 * for each change.
	 */
	public void addPropertyChangeListener(Object object, PropertyChangeListener listener)
	{
		EObject eObj = (EObject) object;
		eObj.eAdapters().add(new PropertyChangeAdapter(listener));
	}
	public void addPropertyChangeListener(Object object, String field, PropertyChangeListener listener)
	{
		throw new UnsupportedOperationException();
	}
	/**
	 * Listeners are matched with equals and only the first match is removed. Returning right after
	 * the removal keeps the loop from advancing an iterator over a list it has just changed.
	 */
	public void removePropertyChangeListener(Object object, PropertyChangeListener listener)
	{
		EObject eObj = (EObject) object;
		EList<Adapter> eAdapters = eObj.eAdapters();
		for (Iterator<Adapter> i = eAdapters.iterator(); i.hasNext();) 
		{
			Adapter eAdapter = i.next();

			if ((eAdapter instanceof PropertyChangeAdapter) 
					&& (listener.equals(((PropertyChangeAdapter)eAdapter).getListener())))
			{
				eAdapters.remove(eAdapter);
				return;
			}
		}
	}

	@Override
	public EObject getProxyObject()
	{
		return getEModelClass();
	}

	@Override
	public EClassifier getClassifier()
	{
		return getEModelClass();
	}

	private class PropertyChangeAdapter extends AdapterImpl
	{
		private final PropertyChangeListener listener;

		public PropertyChangeListener getListener() {
			return listener;
		}

		private PropertyChangeAdapter(PropertyChangeListener listener)
		{
			this.listener = listener;
		}
		/**
		 * For example, setting a feature named "name" from "a" to "b" produces an event named
		 * "name" with old value "a", new value "b", the notifier as its source and
		 * Notification.SET as its propagation id.
		 */
		public void notifyChanged(Notification notification)
		{
			Object feature = notification.getFeature();
			String propName;
			// Uses the feature's name when it is a named element, otherwise its numeric feature ID
			// relative to getOwnerClass(). The propagation id carries the EMF event type.
			if (feature instanceof ENamedElement)
				propName = ((ENamedElement)feature).getName();
			else
				propName = Integer.toString(notification.getFeatureID(getOwnerClass()));
			PropertyChangeEvent ev = new PropertyChangeEvent(notification.getNotifier(), propName, 
					notification.getOldValue(), notification.getNewValue());
			ev.setPropagationId(notification.getEventType());
			listener.propertyChange(ev);
		}
	}
}
