package com.velmetia.diagrams.impl2;

import com.velmetia.diagrams.impl.RemovableImpl;
import com.velmetia.diagrams.util.Color;
import com.velmetia.diagrams.util.UtilPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Color</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.velmetia.diagrams.impl2.ColorImpl#getBlue <em>Blue</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl2.ColorImpl#getGreen <em>Green</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl2.ColorImpl#getRed <em>Red</em>}</li>
 * </ul>
 */
public class ColorImpl extends RemovableImpl implements Color {
	protected static final int BLUE_EDEFAULT = 0;

	protected int blue = BLUE_EDEFAULT;

	protected static final int GREEN_EDEFAULT = 0;

	protected int green = GREEN_EDEFAULT;

	protected static final int RED_EDEFAULT = 0;

	protected int red = RED_EDEFAULT;

	protected ColorImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return UtilPackage.Literals.COLOR_CLASS;
	}

	@Override
	public int getBlue() {
		return blue;
	}

	@Override
	public void setBlue(int newBlue) {
		int oldBlue = blue;
		blue = newBlue;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldBlue, blue));
	}

	@Override
	public int getGreen() {
		return green;
	}

	@Override
	public void setGreen(int newGreen) {
		int oldGreen = green;
		green = newGreen;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldGreen, green));
	}

	@Override
	public int getRed() {
		return red;
	}

	@Override
	public void setRed(int newRed) {
		int oldRed = red;
		red = newRed;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2, oldRed, red));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				return getBlue();
			case 1:
				return getGreen();
			case 2:
				return getRed();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				setBlue((Integer)newValue);
				return;
			case 1:
				setGreen((Integer)newValue);
				return;
			case 2:
				setRed((Integer)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				setBlue(BLUE_EDEFAULT);
				return;
			case 1:
				setGreen(GREEN_EDEFAULT);
				return;
			case 2:
				setRed(RED_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				return blue != BLUE_EDEFAULT;
			case 1:
				return green != GREEN_EDEFAULT;
			case 2:
				return red != RED_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (blue: ");
		result.append(blue);
		result.append(", green: ");
		result.append(green);
		result.append(", red: ");
		result.append(red);
		result.append(')');
		return result.toString();
	}

} //ColorImpl
