package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.RangeLabel;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Cardinality</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.velmetia.diagrams.impl.RangeLabelImpl#getLabel <em>Label</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.RangeLabelImpl#getMax <em>Max</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.RangeLabelImpl#getMin <em>Min</em>}</li>
 * </ul>
 */
public class RangeLabelImpl extends DiagramElementImpl implements RangeLabel {
	protected static final String LABEL_EDEFAULT = null;

	protected String label = LABEL_EDEFAULT;

	protected static final int MAX_EDEFAULT = 0;

	protected int max = MAX_EDEFAULT;

	protected static final int MIN_EDEFAULT = 0;

	protected int min = MIN_EDEFAULT;

	protected RangeLabelImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.CARDINALITY;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public void setLabel(String newLabel) {
		String oldLabel = label;
		label = newLabel;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 13, oldLabel, label));
	}

	@Override
	public int getMax() {
		return max;
	}

	@Override
	public void setMax(int newMax) {
		int oldMax = max;
		max = newMax;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 14, oldMax, max));
	}

	@Override
	public int getMin() {
		return min;
	}

	@Override
	public void setMin(int newMin) {
		int oldMin = min;
		min = newMin;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 15, oldMin, min));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 13:
				return getLabel();
			case 14:
				return getMax();
			case 15:
				return getMin();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 13:
				setLabel((String)newValue);
				return;
			case 14:
				setMax((Integer)newValue);
				return;
			case 15:
				setMin((Integer)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 13:
				setLabel(LABEL_EDEFAULT);
				return;
			case 14:
				setMax(MAX_EDEFAULT);
				return;
			case 15:
				setMin(MIN_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 13:
				return LABEL_EDEFAULT == null ? label != null : !LABEL_EDEFAULT.equals(label);
			case 14:
				return max != MAX_EDEFAULT;
			case 15:
				return min != MIN_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (label: ");
		result.append(label);
		result.append(", max: ");
		result.append(max);
		result.append(", min: ");
		result.append(min);
		result.append(')');
		return result.toString();
	}

} //RangeLabelImpl
