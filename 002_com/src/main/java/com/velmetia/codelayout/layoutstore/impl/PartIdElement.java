/*
 * Stores a single int, kept in partID and exposed as the ROW__OFFSET feature through getOffset and
 * setOffset, on an EMF object whose static class is the ROW literal. The typed accessors and the
 * reflective eGet, eSet, eUnset and eIsSet switches all read or write that one field, and any
 * other feature ID goes to the Reference superclass.
 */
package com.velmetia.codelayout.layoutstore.impl;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.PartIdentifiable;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

public class PartIdElement extends Reference implements PartIdentifiable {
	
	/**
	 * The default part id.
	 */
	protected static final int PART_ID_EDEFAULT = 0;
	/**
	 * The part id.
	 */
	protected int partID = PART_ID_EDEFAULT;
	
	protected PartIdElement() {
		super();
	}
	
	protected EClass eStaticClass() {
		return LayoutStorePackage.Literals.ROW;
	}
	
	public int getOffset() {
		return partID;
	}
	
	public void setOffset(int newPartID) {
		// The old value is captured first so the notification can carry both; setting 3 then 7
		// reports old 3, new 7, and a notification is sent even when the two are equal.
		int oldPartID = partID;
		partID = newPartID;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.ROW__OFFSET, oldPartID, partID));
	}
	
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case LayoutStorePackage.ROW__OFFSET:
				return getOffset();
		}
		return super.eGet(featureID, resolve, coreType);
	}
	
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case LayoutStorePackage.ROW__OFFSET:
				setOffset((Integer)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}
	
	public void eUnset(int featureID) {
		switch (featureID) {
			case LayoutStorePackage.ROW__OFFSET:
				setOffset(PART_ID_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}
	
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case LayoutStorePackage.ROW__OFFSET:
				// Zero counts as unset, so an explicit setOffset(0) looks the same as never
				// setting it.
				return partID != PART_ID_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}
	
	public String toString() {
		if (eIsProxy()) return super.toString();
		
		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (partID: ");
		result.append(partID);
		result.append(')');
		return result.toString();
	}

}
