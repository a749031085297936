package com.velmetia.obf.emfadapter;

import com.velmetia.umllab.api.APIPackage;
import com.velmetia.umllab.api.UMLLabAPI;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * The <b>Adapter Factory</b> for the model. It provides an adapter <code>create<em>XXX</em></code> method for
 * each class of the model.
 */
public class APIAdapterFactory extends AdapterFactoryImpl {
	/**
	 * The cached model package.
	 */
	protected static APIPackage apiPackage;

	/**
	 * Creates an instance of the adapter factory.
	 */
	public APIAdapterFactory() {
		// Cached in a static field shared by every factory and set only by the first constructor
		// call.
		if (apiPackage == null) {
			apiPackage = APIPackage.eINSTANCE;
		}
	}

	/**
	 * Returns whether this factory is applicable for the type of the object. This implementation returns
	 * <code>true</code> if the object is either the model's package or is an instance object of the model.
	 * @return whether this factory is applicable for the type of the object.
	 */
	@Override
	public boolean isFactoryForType(Object object) {
		// True for the package itself, and for EObjects whose class belongs to it; false for
		// everything else.
		if (object == apiPackage) {
			return true;
		}
		if (object instanceof EObject) {
			if (((EObject)object).eClass().getEPackage() == apiPackage) {
				return true;
			}
			else {
				return false;
			}
		}
		return false;
	}

	/**
	 * The switch that delegates to the <code>create<em>XXX</em></code> methods.
	 */
	protected APISwitch<Adapter> switchInstance = new APISwitch<Adapter>() {
		@Override
		public Adapter caseUMLLabAPI(UMLLabAPI object) {
			return createUMLLabAPIAdapter();
		}

		@Override
		public Adapter defaultCase(EObject object) {
			return createEObjectAdapter();
		}
	};

	/**
	 * Creates an adapter for the <code>target</code>.
	 * @param target
	 *            the object to adapt.
	 * @return the adapter for the <code>target</code>.
	 */
	@Override
	public Adapter createAdapter(Notifier target) {
		// Casts without checking. Callers must only pass targets for which isFactoryForType is
		// true.
		return switchInstance.doSwitch((EObject)target);
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.velmetia.umllab.api.UMLLabAPI <em>Api</em>}'.
	 * This default implementation returns null so that we can easily ignore cases; it's useful to ignore a case
	 * when inheritance will catch all the cases anyway.
	 * @return the new adapter.
	 * @see com.velmetia.umllab.api.UMLLabAPI
	 */
	public Adapter createUMLLabAPIAdapter() {
		// Override to supply an adapter for UMLLabAPI objects.
		return null;
	}

	/**
	 * Creates a new adapter for the category '{@link org.eclipse.emf.ecore.EObject <em>EObject</em>}'.
	 * This default implementation returns null so that we can easily ignore cases; it's useful to ignore a case when inheritance
	 * will catch all the cases anyway.
	 * @return the new adapter.
	 * @see org.eclipse.emf.ecore.EObject
	 */
	public Adapter createEObjectAdapter() {
		// Reached both for UMLLabAPI objects whose case gave null and for foreign classes.
		return null;
	}

} // APIAdapterFactory
