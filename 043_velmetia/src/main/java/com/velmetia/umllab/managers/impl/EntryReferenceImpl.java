/*
 * Links this reference to one ManagedModel through feature 4, whose opposite end on the
 * ManagedModel is feature 6, and holds a lazily created list of unique string tags as feature 5.
 * setCategory keeps both ends consistent: it detaches from the old entry, attaches to the new one,
 * then records the change through basicSetEntry, and dispatches every notification together. When
 * the entry side changes the link, it calls back through eInverseAdd or eInverseRemove, which
 * update only this object's field. The reflective eGet, eSet, eUnset and eIsSet calls route by
 * feature ID to these accessors.
 */
package com.velmetia.umllab.managers.impl;

import com.velmetia.umllab.managers.ManagedModel;
import com.velmetia.umllab.managers.ManagersPackage;
import com.velmetia.umllab.managers.ModelPackage;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EDataTypeUniqueEList;

/**
 * Model reference that points at a managed model entry.
 */
public class EntryReferenceImpl extends ModelElementImpl implements ModelPackage {

	/**
	 * Target of feature 4 and possibly an unresolved proxy. getCategory replaces the proxy on
	 * resolution; every other write goes through basicSetEntry, which emits the SET notification.
	 */
	protected ManagedModel modelEntry;

	/**
	 * Null until getTags first runs, so a null value means tags were never requested; eIsSet
	 * treats null and empty alike.
	 */
	protected EList<String> fragmentNames;

	protected EntryReferenceImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ManagersPackage.Literals.MODEL_PACKAGE;
	}

	@Override
	public ManagedModel getCategory() {
		// A proxy is resolved on read. If resolution yields a different object, the field is
		// replaced and a RESOLVE notification carries both old and new values. A proxy that cannot
		// be resolved comes back unchanged from eResolveProxy and is returned as is.
		if (modelEntry != null && modelEntry.eIsProxy()) {
			InternalEObject oldModelEntry = (InternalEObject) modelEntry;
			modelEntry = (ManagedModel) eResolveProxy(oldModelEntry);
			if (modelEntry != oldModelEntry) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 4, oldModelEntry, modelEntry));
			}
		}
		return modelEntry;
	}

	public ManagedModel basicGetEntry() {
		return modelEntry;
	}

	/**
	 * Changes the field without touching the opposite end. The SET notification starts the chain
	 * when msgs is null and is appended otherwise, and the caller must dispatch it.
	 */
	public NotificationChain basicSetEntry(ManagedModel newEntry, NotificationChain msgs) {
		ManagedModel oldEntry = modelEntry;
		modelEntry = newEntry;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 4, oldEntry, newEntry);
			if (msgs == null)
				msgs = notification;
			else
				msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setCategory(ManagedModel newEntry) {
		// Order matters: the old entry drops its back-reference, the new entry gains one, and only
		// then does the local field change. Setting the same value skips the inverse calls and
		// emits a touch SET whose old and new values are equal.
		if (newEntry != modelEntry) {
			NotificationChain msgs = null;
			if (modelEntry != null)
				msgs = ((InternalEObject) modelEntry).eInverseRemove(this, 6, ManagedModel.class, msgs);
			if (newEntry != null)
				msgs = ((InternalEObject) newEntry).eInverseAdd(this, 6, ManagedModel.class, msgs);
			msgs = basicSetEntry(newEntry, msgs);
			if (msgs != null)
				msgs.dispatch();
		} else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4, newEntry, newEntry));
	}

	@Override
	public EList<String> getTags() {
		if (fragmentNames == null) {
			// EDataTypeUniqueEList drops duplicate strings, so adding an existing tag changes
			// nothing; its notifications report feature 5 of this object.
			fragmentNames = new EDataTypeUniqueEList<String>(String.class, this, 5);
		}
		return fragmentNames;
	}
	
	@Override
	public EList<EObject> getMembers() {
		throw new UnsupportedOperationException();
	}

	@Override
	@SuppressWarnings({ "unchecked", "unused" })
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			// Runs when the ManagedModel side attaches this reference. Any previous entry first
			// drops its back-reference, so this reference never sits in two entries' lists; then
			// the field is set without calling back into otherEnd.
			case 4 :
				if (modelEntry != null)
					msgs = ((InternalEObject) modelEntry).eInverseRemove(this, 6, ManagedModel.class, msgs);
				return basicSetEntry((ManagedModel) otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 4 :
				// The opposite end has already removed this reference, so only the local field is
				// cleared.
				return basicSetEntry(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 4 :
				// With resolve false, the raw field is returned, which may be a proxy, and no
				// resolution is triggered.
				if (resolve)
					return getCategory();
				return basicGetEntry();
			case 5 :
				return getTags();
			case 6:
				return getMembers();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 4 :
				setCategory((ManagedModel) newValue);
				return;
			case 5 :
				// newValue must be a Collection of String; the list is cleared and then refilled,
				// and the unique list drops any duplicates in it.
				getTags().clear();
				getTags().addAll((Collection<? extends String>) newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 4 :
				setCategory((ManagedModel) null);
				return;
			case 5 :
				getTags().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 4 :
				return modelEntry != null;
			case 5 :
				return fragmentNames != null && !fragmentNames.isEmpty();
			case 6:
				// getMembers() is unsupported, so feature 6 is never reported as set.
				return false;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// A proxy prints only the base form and skips the tag list.
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (referencedFragments: ");//$NON-NLS-1$
		result.append(fragmentNames);
		result.append(')');
		return result.toString();
	}
}
