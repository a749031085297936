package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.ClassifierNode;
import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.Generalization2;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ContainmentVisual</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.velmetia.diagrams.impl.Generalization2Impl#getEnclosingItem <em>Enclosing Item</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.Generalization2Impl#getContainedItem <em>Contained Item</em>}</li>
 * </ul>
 */
public class Generalization2Impl extends ContainerBase implements Generalization2 {
	protected ClassifierNode enclosingItem;

	protected ClassifierNode containedItem;

	protected Generalization2Impl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.CONTAINMENT_VISUAL;
	}

	@Override
	public ClassifierNode getEnclosingItem() {
		if (enclosingItem != null && enclosingItem.eIsProxy()) {
			InternalEObject oldEnclosingItem = (InternalEObject)enclosingItem;
			enclosingItem = (ClassifierNode)eResolveProxy(oldEnclosingItem);
			if (enclosingItem != oldEnclosingItem) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 19, oldEnclosingItem, enclosingItem));
			}
		}
		return enclosingItem;
	}

	public ClassifierNode basicGetEnclosingItem() {
		return enclosingItem;
	}

	public NotificationChain basicSetEnclosingItem(ClassifierNode newEnclosingItem, NotificationChain msgs) {
		ClassifierNode oldEnclosingItem = enclosingItem;
		enclosingItem = newEnclosingItem;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 19, oldEnclosingItem, newEnclosingItem);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setEnclosingItem(ClassifierNode newEnclosingItem) {
		if (newEnclosingItem != enclosingItem) {
			NotificationChain msgs = null;
			if (enclosingItem != null)
				msgs = ((InternalEObject)enclosingItem).eInverseRemove(this, 15, ClassifierNode.class, msgs);
			if (newEnclosingItem != null)
				msgs = ((InternalEObject)newEnclosingItem).eInverseAdd(this, 15, ClassifierNode.class, msgs);
			msgs = basicSetEnclosingItem(newEnclosingItem, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 19, newEnclosingItem, newEnclosingItem));
	}

	@Override
	public ClassifierNode getContainedItem() {
		if (containedItem != null && containedItem.eIsProxy()) {
			InternalEObject oldContainedItem = (InternalEObject)containedItem;
			containedItem = (ClassifierNode)eResolveProxy(oldContainedItem);
			if (containedItem != oldContainedItem) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 20, oldContainedItem, containedItem));
			}
		}
		return containedItem;
	}

	public ClassifierNode basicGetContainedItem() {
		return containedItem;
	}

	public NotificationChain basicSetContainedItem(ClassifierNode newContainedItem, NotificationChain msgs) {
		ClassifierNode oldContainedItem = containedItem;
		containedItem = newContainedItem;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 20, oldContainedItem, newContainedItem);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setContainedItem(ClassifierNode newContainedItem) {
		if (newContainedItem != containedItem) {
			NotificationChain msgs = null;
			if (containedItem != null)
				msgs = ((InternalEObject)containedItem).eInverseRemove(this, 14, ClassifierNode.class, msgs);
			if (newContainedItem != null)
				msgs = ((InternalEObject)newContainedItem).eInverseAdd(this, 14, ClassifierNode.class, msgs);
			msgs = basicSetContainedItem(newContainedItem, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 20, newContainedItem, newContainedItem));
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 19:
				if (enclosingItem != null)
					msgs = ((InternalEObject)enclosingItem).eInverseRemove(this, 15, ClassifierNode.class, msgs);
				return basicSetEnclosingItem((ClassifierNode)otherEnd, msgs);
			case 20:
				if (containedItem != null)
					msgs = ((InternalEObject)containedItem).eInverseRemove(this, 14, ClassifierNode.class, msgs);
				return basicSetContainedItem((ClassifierNode)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 19:
				return basicSetEnclosingItem(null, msgs);
			case 20:
				return basicSetContainedItem(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 19:
				if (resolve) return getEnclosingItem();
				return basicGetEnclosingItem();
			case 20:
				if (resolve) return getContainedItem();
				return basicGetContainedItem();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 19:
				setEnclosingItem((ClassifierNode)newValue);
				return;
			case 20:
				setContainedItem((ClassifierNode)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 19:
				setEnclosingItem((ClassifierNode)null);
				return;
			case 20:
				setContainedItem((ClassifierNode)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 19:
				return enclosingItem != null;
			case 20:
				return containedItem != null;
		}
		return super.eIsSet(featureID);
	}

} //Generalization2Impl
