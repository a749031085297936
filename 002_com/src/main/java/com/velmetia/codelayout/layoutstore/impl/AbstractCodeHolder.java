/*
 * Keeps one CodeNode in a containment feature, item, and keeps that link correct on both ends
 * through EMF's inverse protocol. setItem releases the old node, attaches the new one, writes the
 * field through basicSetCodeNode, and then sends all queued notifications in one dispatch.
 * eInverseRemove clears the field when another container takes the node away. The reflective
 * methods route the item feature ID to these accessors and pass every other ID to the superclass.
 */
package com.velmetia.codelayout.layoutstore.impl;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeNode;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeHolder;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

public abstract class AbstractCodeHolder extends AbstractLayoutElement implements CodeHolder {
    protected AbstractCodeHolder() {
        super();
    }

    @Override
    protected EClass eStaticClass() {
        return LayoutStorePackage.Literals.CODE_HOLDER;
    }

    /**
     * Holds the contained node, or null. A holder is itself a CodeNode, so holders can nest inside
     * one another.
     */
    protected CodeNode codeNode;

    public CodeNode getItem() {
        return codeNode;
    }

    /**
     * Writes the field without touching the node's container link. If notification is required, it
     * adds a SET notification to msgs, and uses that notification as the chain when msgs is null.
     * The caller must dispatch the returned chain.
     */
    public NotificationChain basicSetCodeNode(CodeNode newCodeNode, NotificationChain msgs) {
        CodeNode oldCodeNode = codeNode;
        codeNode = newCodeNode;
        if (eNotificationRequired()) {
            ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, LayoutStorePackage.CODE_HOLDER__ITEM, oldCodeNode, newCodeNode);
            if (msgs == null) msgs = notification; else msgs.add(notification);
        }
        return msgs;
    }

    @Override
    public void setItem(CodeNode newCodeNode) {
        // Compares by identity. Assigning the node already held skips the inverse work, but the
        // else branch still sends a SET notification whose old and new values are the same.
        if (newCodeNode != codeNode) {
            NotificationChain msgs = null;
            // The negative ID EOPPOSITE_FEATURE_BASE - CODE_HOLDER__ITEM tells the node that this
            // holder contains it through item, a feature with no opposite on the node side. The
            // old node is released before the new one is attached.
            if (codeNode != null)
                msgs = ((InternalEObject)codeNode).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - LayoutStorePackage.CODE_HOLDER__ITEM, null, msgs);
            if (newCodeNode != null)
                msgs = ((InternalEObject)newCodeNode).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - LayoutStorePackage.CODE_HOLDER__ITEM, null, msgs);
            // Notifications collect in msgs and go out only after the field has changed, so
            // listeners see the final state.
            msgs = basicSetCodeNode(newCodeNode, msgs);
            if (msgs != null) msgs.dispatch();
        }
        else if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.CODE_HOLDER__ITEM, newCodeNode, newCodeNode));
    }

    /**
     * Another container calls this when it takes the node. Only the field is cleared here, because
     * the caller is already moving the node's own container link.
     */
    @Override
    public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
        switch (featureID) {
            case LayoutStorePackage.CODE_HOLDER__ITEM:
                return basicSetCodeNode(null, msgs);
        }
        return super.eInverseRemove(otherEnd, featureID, msgs);
    }

    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
            case LayoutStorePackage.CODE_HOLDER__ITEM:
                return getItem();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
            case LayoutStorePackage.CODE_HOLDER__ITEM:
                setItem((CodeNode)newValue);
                return;
        }
        super.eSet(featureID, newValue);
    }

    @Override
    public void eUnset(int featureID) {
        switch (featureID) {
            case LayoutStorePackage.CODE_HOLDER__ITEM:
                setItem((CodeNode)null);
                return;
        }
        super.eUnset(featureID);
    }

    @Override
    public boolean eIsSet(int featureID) {
        switch (featureID) {
            case LayoutStorePackage.CODE_HOLDER__ITEM:
                // Item counts as set exactly when a node is held, so eUnset, which stores null,
                // makes this false.
                return codeNode != null;
        }
        return super.eIsSet(featureID);
    }
}
