/*
 * Keeps one non-containment reference, node, from a layout store element to a CodeLayout, and
 * resolves EMF proxies when it is read. getNode resolves a proxy on first access, stores the
 * resolved object in the field and sends a RESOLVE notification. basicGetStore returns the field
 * as stored. The reflective methods map the node feature ID to these accessors and use the resolve
 * flag to choose between them.
 */
package com.velmetia.codelayout.layoutstore.impl;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeLayout;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStoreElement;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

public abstract class AbstractLayoutStoreRef extends EObjectImpl implements LayoutStoreElement {
    protected AbstractLayoutStoreRef() {
        super();
    }

    @Override
    protected EClass eStaticClass() {
        return LayoutStorePackage.Literals.LAYOUT_STORE_ELEMENT;
    }

    /**
     * May hold an unresolved proxy until getNode is called.
     */
    protected CodeLayout store;

    public CodeLayout getNode() {
        // Only proxies are resolved. If resolution fails, eResolveProxy returns the same proxy, so
        // the identity check below sends no notification.
        if (store != null && store.eIsProxy()) {
        	InternalEObject oldStore = (InternalEObject)store;
            store = (CodeLayout)eResolveProxy(oldStore);
            if (store != oldStore) {
                if (eNotificationRequired())
                    eNotify(new ENotificationImpl(this, Notification.RESOLVE, LayoutStorePackage.LAYOUT_STORE_ELEMENT__NODE, oldStore, store));
            }
        }
        return store;
    }

    public CodeLayout basicGetStore() {
        return store;
    }

    @Override
    public void setNode(CodeLayout newStore) {
        // A plain non-containment set: no inverse updates and no identity check, so setting the
        // same value still sends a SET notification with equal old and new values.
        CodeLayout oldStore = store;
        store = newStore;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.LAYOUT_STORE_ELEMENT__NODE, oldStore, store));
    }

    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
            case LayoutStorePackage.LAYOUT_STORE_ELEMENT__NODE:
                // With resolve false the raw field comes back, so a proxy stays a proxy and
                // nothing is loaded.
                if (resolve)
                    return getNode();
                return basicGetStore();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
            case LayoutStorePackage.LAYOUT_STORE_ELEMENT__NODE:
                setNode((CodeLayout)newValue);
                return;
        }
        super.eSet(featureID, newValue);
    }

    public void eUnset(int featureID) {
        switch (featureID) {
            case LayoutStorePackage.LAYOUT_STORE_ELEMENT__NODE:
                setNode((CodeLayout)null);
                return;
        }
        super.eUnset(featureID);
    }

    public boolean eIsSet(int featureID) {
        switch (featureID) {
            case LayoutStorePackage.LAYOUT_STORE_ELEMENT__NODE:
                // Counts as set whenever the field is non-null, even when it holds an unresolved
                // proxy.
                return store != null;
        }
        return super.eIsSet(featureID);
    }
}
