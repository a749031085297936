/*
 * Models a block of code as a text attribute plus an owned, ordered list of RangeElement segments.
 * The segment list is an EObjectContainmentEList created on first use, so ranges added to it
 * become children of this block and leave any previous container. Reflective access maps
 * CELL__SEGMENTS and CELL__TEXT to these members. eSet on segments replaces the whole list, and
 * toString appends the text.
 */
package com.velmetia.codelayout.layoutstore.impl;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeBlockElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.RangeElement;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

public class CodeBlock extends AbstractLayoutElement implements CodeBlockElement {
    protected CodeBlock() {
        super();
    }

    @Override
    protected EClass eStaticClass() {
        return LayoutStorePackage.Literals.CELL;
    }

    /**
     * Null until getSegments is first called. eIsSet reads this field directly, so checking it
     * never creates the list.
     */
    protected EList<RangeElement> entries;

    public EList<RangeElement> getSegments() {
        if (entries == null) {
            // This block is the list's owner, so adding a RangeElement makes this block its
            // container and sends notifications from this object.
            entries = new EObjectContainmentEList<RangeElement>(RangeElement.class, this, 0);
        }
        return entries;
    }

    /**
     * The text default is null, so unsetting the text stores null, not an empty string.
     */
    protected static final String DEFAULT_CODE = null;

    protected String code = DEFAULT_CODE;

    public String getText() {
        return code;
    }

    public void setText(String newCode) {
        String oldCode = code;
        code = newCode;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.CELL__TEXT, oldCode, code));
    }

    /**
     * Runs when a contained segment moves elsewhere. basicRemove drops it from the list without
     * calling back into the segment, which is already changing container.
     */
    public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
        switch (featureID) {
            case LayoutStorePackage.CELL__SEGMENTS:
                return ((InternalEList<?>)getSegments()).basicRemove(otherEnd, msgs);
        }
        return super.eInverseRemove(otherEnd, featureID, msgs);
    }

    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
            case LayoutStorePackage.CELL__SEGMENTS:
                return getSegments();
            case LayoutStorePackage.CELL__TEXT:
                return getText();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    @SuppressWarnings("unchecked")
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
            case LayoutStorePackage.CELL__SEGMENTS:
                // Clearing first makes this a replacement. For example, with current [r1, r2] and
                // new value [r3], the list ends as [r3], and r1 and r2 lose this block as their
                // container.
                getSegments().clear();
                getSegments().addAll((Collection<? extends RangeElement>)newValue);
                return;
            case LayoutStorePackage.CELL__TEXT:
                setText((String)newValue);
                return;
        }
        super.eSet(featureID, newValue);
    }

    public void eUnset(int featureID) {
        switch (featureID) {
            case LayoutStorePackage.CELL__SEGMENTS:
                getSegments().clear();
                return;
            case LayoutStorePackage.CELL__TEXT:
                setText(DEFAULT_CODE);
                return;
        }
        super.eUnset(featureID);
    }

    public boolean eIsSet(int featureID) {
        switch (featureID) {
            case LayoutStorePackage.CELL__SEGMENTS:
                return entries != null && !entries.isEmpty();
            case LayoutStorePackage.CELL__TEXT:
                // Since the default is null, this reduces to code != null. The equals branch
                // applies only to a non-null default.
                return DEFAULT_CODE == null ? code != null : !DEFAULT_CODE.equals(code);
        }
        return super.eIsSet(featureID);
    }

    @Override
    public String toString() {
        // A proxy prints only the superclass form, without the text.
        if (eIsProxy()) return super.toString();

        // Text "x = 1" adds " (code: x = 1)"; null text adds " (code: null)".
        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (code: ");
        result.append(code);
        result.append(')');
        return result.toString();
    }

}
