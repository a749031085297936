/*
 * Holds two String features on an EMF object whose static class is the IMAGE literal:
 * serializedText, exposed as IMAGE__LABEL through getLabel and setLabel, and className, exposed as
 * IMAGE__CLASS_NAME. Each setter fires a SET notification when listeners need one, and the
 * reflective eGet, eSet, eUnset and eIsSet switches route those two feature IDs to the typed
 * accessors, passing all others to AbstractLayoutElement.
 */
package com.velmetia.codelayout.layoutstore.impl;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SerializedRefElement;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

public class SerializedRef extends AbstractLayoutElement implements SerializedRefElement {
	
	/**
	 * The default serialized text.
	 */
	protected static final String SERIALIZED_TEXT_EDEFAULT = null;

	/**
	 * The serialized text.
	 */
	protected String serializedText = SERIALIZED_TEXT_EDEFAULT;

	/**
	 * The default class name.
	 */
	protected static final String CLASS_NAME_EDEFAULT = null;

	/**
	 * The class name.
	 */
	protected String className = CLASS_NAME_EDEFAULT;

	protected SerializedRef() {
		super();
	}

	protected EClass eStaticClass() {
		return LayoutStorePackage.Literals.IMAGE;
	}

	public String getLabel() {
		return serializedText;
	}

	public void setLabel(String newSerializedText) {
		// The old value is saved before the overwrite so the SET notification reports both, for
		// example null then "x".
		String oldSerializedText = serializedText;
		serializedText = newSerializedText;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.IMAGE__LABEL, oldSerializedText, serializedText));
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String newClassName) {
		String oldClassName = className;
		className = newClassName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.IMAGE__CLASS_NAME, oldClassName, className));
	}

	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case LayoutStorePackage.IMAGE__LABEL:
				return getLabel();
			case LayoutStorePackage.IMAGE__CLASS_NAME:
				return getClassName();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case LayoutStorePackage.IMAGE__LABEL:
				// A non-String value fails here with ClassCastException, while null passes through
				// and clears the field.
				setLabel((String)newValue);
				return;
			case LayoutStorePackage.IMAGE__CLASS_NAME:
				setClassName((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	public void eUnset(int featureID) {
		switch (featureID) {
			case LayoutStorePackage.IMAGE__LABEL:
				// Unsetting goes through the setters rather than assigning the fields, so
				// listeners see the reset to null.
				setLabel(SERIALIZED_TEXT_EDEFAULT);
				return;
			case LayoutStorePackage.IMAGE__CLASS_NAME:
				setClassName(CLASS_NAME_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case LayoutStorePackage.IMAGE__LABEL:
				// With a null default this reduces to a null check, so even an empty string counts
				// as set.
				return SERIALIZED_TEXT_EDEFAULT == null ? serializedText != null : !SERIALIZED_TEXT_EDEFAULT.equals(serializedText);
			case LayoutStorePackage.IMAGE__CLASS_NAME:
				return CLASS_NAME_EDEFAULT == null ? className != null : !CLASS_NAME_EDEFAULT.equals(className);
		}
		return super.eIsSet(featureID);
	}

	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		// Null fields print as "null"; for example, a label "x" with no class name yields the
		// superclass text followed by " (seralizedText: x, className: null)".
		result.append(" (seralizedText: ");
		result.append(serializedText);
		result.append(", className: ");
		result.append(className);
		result.append(')');
		return result.toString();
	}

}
