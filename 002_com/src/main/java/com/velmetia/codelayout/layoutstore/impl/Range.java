/*
 * Stores an integer start and end as two EMF attributes, each defaulting to 0, and sends a
 * notification on every change when listeners need one. The reflective methods dispatch on
 * STYLE__START and STYLE__END: eGet boxes the values and eSet unboxes Integer arguments. Nothing
 * here links start to end, so either one may be larger, and either may be negative.
 */
package com.velmetia.codelayout.layoutstore.impl;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.RangeElement;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

public class Range extends EObjectImpl implements RangeElement {
    protected Range() {
        super();
    }

    @Override
    protected EClass eStaticClass() {
        return LayoutStorePackage.Literals.STYLE;
    }

    /**
     * Zero is the default for both ends. eIsSet compares against it, so an explicit 0 looks the
     * same as never having been set.
     */
    protected static final int DEFAULT_START = 0;

    protected int start = DEFAULT_START;

    public int getStart() {
        return start;
    }

    @Override
    public void setStart(int newStart) {
        // No identity check: setting the current value still sends a SET notification with equal
        // old and new values.
        int oldStart = start;
        start = newStart;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.STYLE__START, oldStart, start));
    }

    protected static final int DEFAULT_END = 0;

    protected int end = DEFAULT_END;

    public int getEnd() {
        return end;
    }

    @Override
    public void setEnd(int newEnd) {
        int oldEnd = end;
        end = newEnd;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.STYLE__END, oldEnd, end));
    }

    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
            case LayoutStorePackage.STYLE__START:
                return getStart();
            case LayoutStorePackage.STYLE__END:
                return getEnd();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
            case LayoutStorePackage.STYLE__START:
                // The cast unboxes an Integer, so a null newValue throws NullPointerException
                // instead of resetting. Use eUnset to go back to 0.
                setStart((Integer)newValue);
                return;
            case LayoutStorePackage.STYLE__END:
                setEnd((Integer)newValue);
                return;
        }
        super.eSet(featureID, newValue);
    }

    @Override
    public void eUnset(int featureID) {
        switch (featureID) {
            case LayoutStorePackage.STYLE__START:
                // Unsetting writes the default through the setter, so listeners get a SET
                // notification, not an UNSET.
                setStart(DEFAULT_START);
                return;
            case LayoutStorePackage.STYLE__END:
                setEnd(DEFAULT_END);
                return;
        }
        super.eUnset(featureID);
    }

    @Override
    public boolean eIsSet(int featureID) {
        switch (featureID) {
            case LayoutStorePackage.STYLE__START:
                return start != DEFAULT_START;
            case LayoutStorePackage.STYLE__END:
                return end != DEFAULT_END;
        }
        return super.eIsSet(featureID);
    }

    @Override
    public String toString() {
        if (eIsProxy()) return super.toString();

        // With start 3 and end 7, this adds " (start: 3, end: 7)" to the superclass text.
        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (start: ");
        result.append(start);
        result.append(", end: ");
        result.append(end);
        result.append(')');
        return result.toString();
    }

}
