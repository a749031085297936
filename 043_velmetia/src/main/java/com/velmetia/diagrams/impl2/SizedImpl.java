package com.velmetia.diagrams.impl2;

import com.velmetia.diagrams.impl.RemovableImpl;
import com.velmetia.diagrams.util.Sized;
import com.velmetia.diagrams.util.UtilPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Dimension</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.velmetia.diagrams.impl2.SizedImpl#getHeight <em>Height</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl2.SizedImpl#getWidth <em>Width</em>}</li>
 * </ul>
 */
public class SizedImpl extends RemovableImpl implements Sized {
	protected static final double HEIGHT_EDEFAULT = 0.0;

	protected double height = HEIGHT_EDEFAULT;

	protected static final double WIDTH_EDEFAULT = 0.0;

	protected double width = WIDTH_EDEFAULT;

	protected SizedImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return UtilPackage.Literals.DIMENSION_CLASS;
	}

	@Override
	public double getHeight() {
		return height;
	}

	@Override
	public void setHeight(double newHeight) {
		double oldHeight = height;
		height = newHeight;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldHeight, height));
	}

	@Override
	public double getWidth() {
		return width;
	}

	@Override
	public void setWidth(double newWidth) {
		double oldWidth = width;
		width = newWidth;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldWidth, width));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				return getHeight();
			case 1:
				return getWidth();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				setHeight((Double)newValue);
				return;
			case 1:
				setWidth((Double)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				setHeight(HEIGHT_EDEFAULT);
				return;
			case 1:
				setWidth(WIDTH_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				return height != HEIGHT_EDEFAULT;
			case 1:
				return width != WIDTH_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (height: ");
		result.append(height);
		result.append(", width: ");
		result.append(width);
		result.append(')');
		return result.toString();
	}

} //SizedImpl
