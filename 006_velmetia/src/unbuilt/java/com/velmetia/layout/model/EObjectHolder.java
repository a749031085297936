/*
 * Holds one plain reference to an arbitrary EMF object. getEObject resolves a proxy on access and
 * caches the result, while basicGetEObject skips resolution. Feature 0 of the reflective methods
 * maps to this reference; other ids go to AbstractLayoutElement.
 */
package com.velmetia.layout.model;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.EObjectReference;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object {@link EObjectReference}.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link EObjectHolder#getEObject <em>EObject</em>}</li>
 * </ul>
 * </p>
 *
 */
public class EObjectHolder extends AbstractLayoutElement implements EObjectReference {
	/**
     * The cached value of the '{@link #getEObject() <em>EObject</em>}' reference.
     *
     */
	protected EObject eObject;

	protected EObjectHolder() {
        super();
    }

	@Override
	protected EClass eStaticClass() {
        return LayoutStorePackage.MetaData.EOBJECT_REFERENCE;
    }

	@Override
	public EObject getEObject() {
        // The field is overwritten with the resolved object so that later calls skip resolution.
        // Listeners get a RESOLVE only when the object actually changed.
        if (eObject != null && eObject.eIsProxy()) {
            InternalEObject oldEObject = (InternalEObject)eObject;
            eObject = eResolveProxy(oldEObject);
            if (eObject != oldEObject) {
                if (eNotificationRequired())
                    eNotify(new ENotificationImpl(this, Notification.RESOLVE, 0, oldEObject, eObject));
            }
        }
        return eObject;
    }

	public EObject basicGetEObject() {
        return eObject;
    }

	/**
	 * This is not containment, so the referenced object's container is left untouched. The
	 * notification fires on every call, including when the value is unchanged.
	 */
	@Override
	public void setEObject(EObject newEObject) {
        EObject oldEObject = eObject;
        eObject = newEObject;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 0, oldEObject, eObject));
    }

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
			case 0:
				// With resolve false, the stored value is returned, which may be a proxy.
				if (resolve) return getEObject();
				return basicGetEObject();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
        switch (featureID) {
			case 0:
				setEObject((EObject)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
        switch (featureID) {
			case 0:
				setEObject((EObject)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
        switch (featureID) {
			case 0:
				// eUnset stores null, so this reports false afterwards.
				return eObject != null;
		}
		return super.eIsSet(featureID);
	}

}
