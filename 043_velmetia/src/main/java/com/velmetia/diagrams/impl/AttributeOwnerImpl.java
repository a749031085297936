package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.AttributeOwner;
import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.TextContainer;
import com.velmetia.diagrams.TextElement;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ConnectionVisual</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.velmetia.diagrams.impl.AttributeOwnerImpl#getTargetItem <em>Target Item</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.AttributeOwnerImpl#getSourceItem <em>Source Item</em>}</li>
 * </ul>
 */
public class AttributeOwnerImpl extends EdgeImpl implements AttributeOwner {
	protected TextContainer targetItem;

	protected TextElement sourceItem;

	protected AttributeOwnerImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.CONNECTION_VISUAL;
	}

	@Override
	public TextContainer getTargetItem() {
		if (targetItem != null && targetItem.eIsProxy()) {
			InternalEObject oldTargetItem = (InternalEObject)targetItem;
			targetItem = (TextContainer)eResolveProxy(oldTargetItem);
			if (targetItem != oldTargetItem) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 12, oldTargetItem, targetItem));
			}
		}
		return targetItem;
	}

	public TextContainer basicGetTargetItem() {
		return targetItem;
	}

	public NotificationChain basicSetTargetItem(TextContainer newTargetItem, NotificationChain msgs) {
		TextContainer oldTargetItem = targetItem;
		targetItem = newTargetItem;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 12, oldTargetItem, newTargetItem);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setTargetItem(TextContainer newTargetItem) {
		if (newTargetItem != targetItem) {
			NotificationChain msgs = null;
			if (targetItem != null)
				msgs = ((InternalEObject)targetItem).eInverseRemove(this, 7, TextContainer.class, msgs);
			if (newTargetItem != null)
				msgs = ((InternalEObject)newTargetItem).eInverseAdd(this, 7, TextContainer.class, msgs);
			msgs = basicSetTargetItem(newTargetItem, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 12, newTargetItem, newTargetItem));
	}

	@Override
	public TextElement getSourceItem() {
		if (sourceItem != null && sourceItem.eIsProxy()) {
			InternalEObject oldSourceItem = (InternalEObject)sourceItem;
			sourceItem = (TextElement)eResolveProxy(oldSourceItem);
			if (sourceItem != oldSourceItem) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 13, oldSourceItem, sourceItem));
			}
		}
		return sourceItem;
	}

	public TextElement basicGetSourceItem() {
		return sourceItem;
	}

	public NotificationChain basicSetSourceItem(TextElement newSourceItem, NotificationChain msgs) {
		TextElement oldSourceItem = sourceItem;
		sourceItem = newSourceItem;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 13, oldSourceItem, newSourceItem);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setSourceItem(TextElement newSourceItem) {
		if (newSourceItem != sourceItem) {
			NotificationChain msgs = null;
			if (sourceItem != null)
				msgs = ((InternalEObject)sourceItem).eInverseRemove(this, 7, TextElement.class, msgs);
			if (newSourceItem != null)
				msgs = ((InternalEObject)newSourceItem).eInverseAdd(this, 7, TextElement.class, msgs);
			msgs = basicSetSourceItem(newSourceItem, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 13, newSourceItem, newSourceItem));
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 12:
				if (targetItem != null)
					msgs = ((InternalEObject)targetItem).eInverseRemove(this, 7, TextContainer.class, msgs);
				return basicSetTargetItem((TextContainer)otherEnd, msgs);
			case 13:
				if (sourceItem != null)
					msgs = ((InternalEObject)sourceItem).eInverseRemove(this, 7, TextElement.class, msgs);
				return basicSetSourceItem((TextElement)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 12:
				return basicSetTargetItem(null, msgs);
			case 13:
				return basicSetSourceItem(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 12:
				if (resolve) return getTargetItem();
				return basicGetTargetItem();
			case 13:
				if (resolve) return getSourceItem();
				return basicGetSourceItem();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 12:
				setTargetItem((TextContainer)newValue);
				return;
			case 13:
				setSourceItem((TextElement)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 12:
				setTargetItem((TextContainer)null);
				return;
			case 13:
				setSourceItem((TextElement)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 12:
				return targetItem != null;
			case 13:
				return sourceItem != null;
		}
		return super.eIsSet(featureID);
	}

} //AttributeOwnerImpl
