/*
 * Owns a lazily created containment list of ResourceFilter objects as its single feature, ID 0,
 * and maps EMF's reflective accessors onto it. Because the list is a containment list, each added
 * filter gets this object as its container. When a filter leaves, eInverseRemove drops it here
 * without calling back into the filter.
 */
package com.velmetia.umllab.managers.impl;

import com.velmetia.umllab.managers.ManagersPackage;
import com.velmetia.umllab.managers.ResourceFilter;
import com.velmetia.umllab.managers.ResourceFilterContainer;

import java.util.Collection;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

public class FragmentHolderImpl extends EObjectImpl implements ResourceFilterContainer {
	/**
	 * Null until getFilters first runs; eIsSet treats null and empty alike.
	 */
	protected EList<ResourceFilter> fragments;

	protected FragmentHolderImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ManagersPackage.Literals.RESOURCE_FILTER_CONTAINER;
	}

	@Override
	public EList<ResourceFilter> getFilters() {
		// The Resolving variant resolves proxy elements when they are read, and every added filter
		// is contained by this object at feature 0.
		if (fragments == null)
			fragments = new EObjectContainmentEList.Resolving<ResourceFilter>(
					ResourceFilter.class,
					this,
					0);
		return fragments;
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID,
			NotificationChain msgs) {
		switch (featureID) {
		case 0:
			// basicRemove removes the filter without notifying otherEnd, which is already
			// detaching itself.
			return ((InternalEList<?>) getFilters()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case 0:
			return getFilters();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case 0:
			// Clearing first releases the old filters from containment; the new collection is then
			// adopted.
			getFilters().clear();
			getFilters().addAll((Collection<? extends ResourceFilter>) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case 0:
			getFilters().clear();
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case 0:
			return fragments != null && !fragments.isEmpty();
		}
		return super.eIsSet(featureID);
	}
}
