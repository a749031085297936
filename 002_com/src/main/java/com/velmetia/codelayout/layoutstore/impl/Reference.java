/*
 * Points a layout element at any EObject through a non-containment target reference and resolves
 * EMF proxies on first read. getTarget stores a resolved proxy in the field and announces it with
 * a RESOLVE notification. basicGetTarget returns the field as stored. Reflective access maps
 * TEXT__TARGET to these accessors and chooses between them by the resolve flag.
 */
package com.velmetia.codelayout.layoutstore.impl;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ReferenceElement;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

public class Reference extends AbstractLayoutElement implements ReferenceElement {
    protected Reference() {
        super();
    }

    @Override
    protected EClass eStaticClass() {
        return LayoutStorePackage.Literals.TEXT;
    }

    /**
     * Not owned: setting it leaves the target's container unchanged. It may hold a proxy until
     * getTarget resolves it.
     */
    protected EObject target;

    public EObject getTarget() {
        // If the proxy cannot be resolved, eResolveProxy returns it unchanged and no RESOLVE
        // notification is sent.
        if (target != null && target.eIsProxy()) {
        	InternalEObject oldTarget = (InternalEObject)target;
            target = eResolveProxy(oldTarget);
            if (target != oldTarget) {
                if (eNotificationRequired())
                    eNotify(new ENotificationImpl(this, Notification.RESOLVE, LayoutStorePackage.TEXT__TARGET, oldTarget, target));
            }
        }
        return target;
    }

    public EObject basicGetTarget() {
        return target;
    }

    @Override
    public void setTarget(EObject newTarget) {
        EObject oldTarget = target;
        // Replaces the field with no inverse bookkeeping, so the target keeps no link back to this
        // element.
        target = newTarget;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.TEXT__TARGET, oldTarget, target));
    }

    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
            case LayoutStorePackage.TEXT__TARGET:
                if (resolve)
                    return getTarget();
                return basicGetTarget();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
            case LayoutStorePackage.TEXT__TARGET:
                setTarget((EObject)newValue);
                return;
        }
        super.eSet(featureID, newValue);
    }

    @Override
    public void eUnset(int featureID) {
        switch (featureID) {
            case LayoutStorePackage.TEXT__TARGET:
                setTarget((EObject)null);
                return;
        }
        super.eUnset(featureID);
    }

    @Override
    public boolean eIsSet(int featureID) {
        switch (featureID) {
            case LayoutStorePackage.TEXT__TARGET:
                // An unresolved proxy still counts as set.
                return target != null;
        }
        return super.eIsSet(featureID);
    }
}
