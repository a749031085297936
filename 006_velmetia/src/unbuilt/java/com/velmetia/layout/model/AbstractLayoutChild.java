/*
 * Implements a containment holder for one layout child. setElement detaches the old child and
 * attaches the new one through EMF inverse calls, and basicSetChild stores the reference and
 * queues the SET notification. The reflective eGet, eSet, eUnset and eIsSet map feature 0 to this
 * child and pass every other id to AbstractLayoutElement. eInverseRemove lets the child clear the
 * link from its side.
 */
package com.velmetia.layout.model;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ElementHolder;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutItem;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object {@link ElementHolder}.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link AbstractLayoutChild#getElement <em>Element</em>}</li>
 * </ul>
 * </p>
 *
 */
public abstract class AbstractLayoutChild extends AbstractLayoutElement implements ElementHolder {
	/**
     * The cached value of the '{@link #getElement() <em>Element</em>}' containment reference.
     *
     */
	protected LayoutItem child;

	protected AbstractLayoutChild() {
        super();
    }

	@Override
	protected EClass eStaticClass() {
        return LayoutStorePackage.MetaData.ELEMENT_HOLDER;
    }

	@Override
	public LayoutItem getElement() {
        return child;
    }

	/**
	 * Stores the child without touching the child's container link, and appends the SET
	 * notification to msgs, starting a chain when msgs is null. The caller must dispatch the
	 * returned chain.
	 */
	public NotificationChain basicSetChild(LayoutItem newNext, NotificationChain msgs) {
        LayoutItem oldNext = child;
        child = newNext;
        if (eNotificationRequired()) {
            ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 0, oldNext, newNext);
            if (msgs == null) msgs = notification; else msgs.add(notification);
        }
        return msgs;
    }

	@Override
	public void setElement(LayoutItem newNext) {
		if (newNext != child) {
			NotificationChain msgs = null;
			// -1 is EMF's opposite-feature encoding of feature 0, so the old child drops this
			// object as its container; its notifications join the same chain.
			if (child != null)
				msgs = ((InternalEObject)child).eInverseRemove(this, -1, null, msgs);
			if (newNext != null)
				msgs = ((InternalEObject)newNext).eInverseAdd(this, -1, null, msgs);
			// The field is set after both inverse calls so that all notifications go out together
			// in the single dispatch below.
			msgs = basicSetChild(newNext, msgs);
			if (msgs != null)
				msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, newNext, newNext));
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
        switch (featureID) {
			case 0:
				return basicSetChild(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
			case 0:
				return getElement();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
        switch (featureID) {
			case 0:
				setElement((LayoutItem)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
        switch (featureID) {
			case 0:
				setElement((LayoutItem)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
        switch (featureID) {
			case 0:
				return child != null;
		}
		return super.eIsSet(featureID);
	}

}
