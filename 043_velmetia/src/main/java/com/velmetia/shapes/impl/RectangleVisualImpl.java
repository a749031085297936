/*
 * Holds the single label attribute of the shapes package's class, on top of what
 * ContainedReferenceImpl provides. The reflective eGet, eSet, eUnset and eIsSet methods handle
 * feature ID 7 as the label and pass every other ID to the superclass, so that ID must match the
 * attribute the package creates.
 */
package com.velmetia.shapes.impl;

import com.velmetia.diagrams.shapes.Labeled;
import com.velmetia.diagrams.shapes.ShapesPackage;
import com.velmetia.diagrams.impl.ContainedReferenceImpl;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

public class RectangleVisualImpl extends ContainedReferenceImpl implements Labeled {

	protected static final String LABEL_EDEFAULT = null;
	protected String label = LABEL_EDEFAULT;

	/**
	 * Protected, so instances come from the factory's createLabeled.
	 */
	protected RectangleVisualImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ShapesPackage.Literals.LABELED_CLASS;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public void setLabel(String newLabel) {
		String oldLabel = label;
		label = newLabel;
		// Listeners are told the old and new label only when some are attached, and they are told
		// even if the value did not change.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					7, oldLabel, label));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case 7:
			return getLabel();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case 7:
			setLabel((String) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case 7:
			setLabel(LABEL_EDEFAULT);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case 7:
			// With a null default the label counts as set whenever it is non-null: an empty string
			// is set, and eUnset makes it unset again.
			return LABEL_EDEFAULT == null ? label != null : !LABEL_EDEFAULT
					.equals(label);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// Proxies print only the superclass text, without the label.
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (label: ");
		result.append(label);
		result.append(')');
		return result.toString();
	}

}
