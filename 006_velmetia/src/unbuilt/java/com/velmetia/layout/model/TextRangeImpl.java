package com.velmetia.layout.model;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.TextRange;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object {@link TextRange}.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link TextRangeImpl#getStart <em>Start</em>}</li>
 *   <li>{@link TextRangeImpl#getEnd <em>End</em>}</li>
 * </ul>
 * </p>
 *
 */
public class TextRangeImpl extends EObjectImpl implements TextRange {
	/**
     * The default value of the '{@link #getStart() <em>Start</em>}' attribute.
     *
     */
	protected static final int DEFAULT_START = 0;

	/**
     * The cached value of the '{@link #getStart() <em>Start</em>}' attribute.
     *
     */
	protected int start = DEFAULT_START;

	/**
     * The default value of the '{@link #getEnd() <em>End</em>}' attribute.
     *
     */
	protected static final int DEFAULT_END = 0;

	/**
     * The cached value of the '{@link #getEnd() <em>End</em>}' attribute.
     *
     */
	protected int end = DEFAULT_END;

	/**
	 * Start and end default to 0. No relation between them is enforced here.
	 */
	protected TextRangeImpl() {
        super();
    }

	@Override
	protected EClass eStaticClass() {
        return LayoutStorePackage.MetaData.TEXT_RANGE;
    }

	@Override
	public int getStart() {
        return start;
    }

	@Override
	public void setStart(int newStart) {
        int oldStart = start;
        start = newStart;
        // The notification carries both the old and the new int value.
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 0, oldStart, start));
    }

	@Override
	public int getEnd() {
        return end;
    }

	@Override
	public void setEnd(int newEnd) {
        int oldEnd = end;
        end = newEnd;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 1, oldEnd, end));
    }

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
			case 0:
				return getStart();
			case 1:
				return getEnd();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
        switch (featureID) {
			case 0:
				// The value is unboxed, so a null newValue throws NullPointerException and a
				// non-Integer throws ClassCastException.
				setStart((Integer)newValue);
				return;
			case 1:
				setEnd((Integer)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
        switch (featureID) {
			case 0:
				// Unsetting writes the default 0 and still notifies listeners.
				setStart(DEFAULT_START);
				return;
			case 1:
				setEnd(DEFAULT_END);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
        switch (featureID) {
			case 0:
				// Set-ness compares against the default, so an explicit 0 counts as unset.
				return start != DEFAULT_START;
			case 1:
				return end != DEFAULT_END;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
        // A proxy prints only the base form, without start and end.
        if (eIsProxy()) return super.toString();

        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (start: ");
        result.append(start);
        result.append(", end: ");
        result.append(end);
        result.append(')');
        return result.toString();
    }

}
