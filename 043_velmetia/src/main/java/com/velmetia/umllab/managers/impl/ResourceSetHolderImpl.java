/*
 * Implements the ResourceFilter model class as an EMF object with one feature, a ResourceSet held
 * at feature id 0. The setter notifies listeners, and the reflective eGet, eSet, eUnset and eIsSet
 * methods map id 0 to the accessors, passing other ids to the superclass.
 */
package com.velmetia.umllab.managers.impl;

import com.velmetia.umllab.managers.ManagersPackage;
import com.velmetia.umllab.managers.ResourceFilter;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.resource.ResourceSet;

public class ResourceSetHolderImpl extends EObjectImpl implements ResourceFilter {

	/**
	 * The default is null, so eUnset clears the field and eIsSet reports the feature as set only
	 * for a non-null value.
	 */
	protected static final ResourceSet defaultResourceSet = null;
	protected ResourceSet resourceSet = defaultResourceSet;

	protected ResourceSetHolderImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ManagersPackage.Literals.RESOURCE_FILTER;
	}

	public ResourceSet getResourceSet() {
		return resourceSet;
	}

	public void setResourceSet(ResourceSet newResourceSet) {
		ResourceSet oldResourceSet = resourceSet;
		resourceSet = newResourceSet;
		// A SET notification with old and new values is built only when adapters need it, and it
		// is sent even when the value did not change.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					0,
					oldResourceSet, resourceSet));
	}

	public boolean accept(URI uri) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case 0:
			return getResourceSet();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case 0:
			setResourceSet((ResourceSet) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case 0:
			setResourceSet(defaultResourceSet);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case 0:
			return defaultResourceSet == null ? resourceSet != null : !defaultResourceSet
					.equals(resourceSet);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// A proxy prints only the superclass form, without the field.
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (resourceSet: ");
		result.append(resourceSet);
		result.append(')');
		return result.toString();
	}

}
