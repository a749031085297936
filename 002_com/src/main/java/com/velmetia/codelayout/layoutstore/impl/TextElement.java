/*
 * Adds a single String feature, text, exposed as LAYOUT__TEXT, to an EMF object whose static class
 * is the LAYOUT literal and whose other features come from AbstractCodeHolder. setText notifies
 * listeners of each change, and the reflective eGet, eSet, eUnset and eIsSet switches route
 * LAYOUT__TEXT to the typed accessors and every other ID to the superclass.
 */
package com.velmetia.codelayout.layoutstore.impl;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.TextBearing;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

public class TextElement extends AbstractCodeHolder implements TextBearing {
	
	/**
	 * The default text.
	 */
	protected static final String TEXT_EDEFAULT = null;

	/**
	 * The text.
	 */
	protected String text = TEXT_EDEFAULT;

	protected TextElement() {
		super();
	}

	protected EClass eStaticClass() {
		return LayoutStorePackage.Literals.LAYOUT;
	}

	public String getText() {
		return text;
	}

	public void setText(String newText) {
		// The previous text is kept so the SET notification carries old and new values.
		String oldText = text;
		text = newText;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.LAYOUT__TEXT, oldText, text));
	}

	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case LayoutStorePackage.LAYOUT__TEXT:
				return getText();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case LayoutStorePackage.LAYOUT__TEXT:
				setText((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	public void eUnset(int featureID) {
		switch (featureID) {
			case LayoutStorePackage.LAYOUT__TEXT:
				// Unset restores null through setText, so listeners see the reset.
				setText(TEXT_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case LayoutStorePackage.LAYOUT__TEXT:
				// With a null default, any non-null text, even an empty string, counts as set.
				return TEXT_EDEFAULT == null ? text != null : !TEXT_EDEFAULT.equals(text);
		}
		return super.eIsSet(featureID);
	}

	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (text: ");
		result.append(text);
		result.append(')');
		return result.toString();
	}

}
