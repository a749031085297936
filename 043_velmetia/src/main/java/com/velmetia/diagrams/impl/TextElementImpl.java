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
 * An implementation of the model object '<em><b>CommentVisual</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.velmetia.diagrams.impl.TextElementImpl#getSourceConnectionVisual <em>Source Connection Visual</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.TextElementImpl#getText <em>Text</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.TextElementImpl#getItem <em>Item</em>}</li>
 * </ul>
 */
public class TextElementImpl extends ContainedReferenceImpl implements TextElement {
	protected AttributeOwner sourceConnectionVisual;

	protected static final String TEXT_EDEFAULT = null;

	protected String text = TEXT_EDEFAULT;

	protected TextContainer item;

	protected TextElementImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.COMMENT_VISUAL;
	}

	@Override
	public AttributeOwner getSourceConnectionVisual() {
		if (sourceConnectionVisual != null && sourceConnectionVisual.eIsProxy()) {
			InternalEObject oldSourceConnectionVisual = (InternalEObject)sourceConnectionVisual;
			sourceConnectionVisual = (AttributeOwner)eResolveProxy(oldSourceConnectionVisual);
			if (sourceConnectionVisual != oldSourceConnectionVisual) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 7, oldSourceConnectionVisual, sourceConnectionVisual));
			}
		}
		return sourceConnectionVisual;
	}

	public AttributeOwner basicGetSourceConnectionVisual() {
		return sourceConnectionVisual;
	}

	public NotificationChain basicSetSourceConnectionVisual(AttributeOwner newSourceConnectionVisual, NotificationChain msgs) {
		AttributeOwner oldSourceConnectionVisual = sourceConnectionVisual;
		sourceConnectionVisual = newSourceConnectionVisual;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 7, oldSourceConnectionVisual, newSourceConnectionVisual);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setSourceConnectionVisual(AttributeOwner newSourceConnectionVisual) {
		if (newSourceConnectionVisual != sourceConnectionVisual) {
			NotificationChain msgs = null;
			if (sourceConnectionVisual != null)
				msgs = ((InternalEObject)sourceConnectionVisual).eInverseRemove(this, 13, AttributeOwner.class, msgs);
			if (newSourceConnectionVisual != null)
				msgs = ((InternalEObject)newSourceConnectionVisual).eInverseAdd(this, 13, AttributeOwner.class, msgs);
			msgs = basicSetSourceConnectionVisual(newSourceConnectionVisual, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 7, newSourceConnectionVisual, newSourceConnectionVisual));
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void setText(String newText) {
		String oldText = text;
		text = newText;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 8, oldText, text));
	}

	@Override
	public TextContainer getItem() {
		if (item != null && item.eIsProxy()) {
			InternalEObject oldItem = (InternalEObject)item;
			item = (TextContainer)eResolveProxy(oldItem);
			if (item != oldItem) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 9, oldItem, item));
			}
		}
		return item;
	}

	public TextContainer basicGetItem() {
		return item;
	}

	public NotificationChain basicSetItem(TextContainer newItem, NotificationChain msgs) {
		TextContainer oldItem = item;
		item = newItem;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 9, oldItem, newItem);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setItem(TextContainer newItem) {
		if (newItem != item) {
			NotificationChain msgs = null;
			if (item != null)
				msgs = ((InternalEObject)item).eInverseRemove(this, 6, TextContainer.class, msgs);
			if (newItem != null)
				msgs = ((InternalEObject)newItem).eInverseAdd(this, 6, TextContainer.class, msgs);
			msgs = basicSetItem(newItem, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 9, newItem, newItem));
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 7:
				if (sourceConnectionVisual != null)
					msgs = ((InternalEObject)sourceConnectionVisual).eInverseRemove(this, 13, AttributeOwner.class, msgs);
				return basicSetSourceConnectionVisual((AttributeOwner)otherEnd, msgs);
			case 9:
				if (item != null)
					msgs = ((InternalEObject)item).eInverseRemove(this, 6, TextContainer.class, msgs);
				return basicSetItem((TextContainer)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 7:
				return basicSetSourceConnectionVisual(null, msgs);
			case 9:
				return basicSetItem(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 7:
				if (resolve) return getSourceConnectionVisual();
				return basicGetSourceConnectionVisual();
			case 8:
				return getText();
			case 9:
				if (resolve) return getItem();
				return basicGetItem();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 7:
				setSourceConnectionVisual((AttributeOwner)newValue);
				return;
			case 8:
				setText((String)newValue);
				return;
			case 9:
				setItem((TextContainer)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 7:
				setSourceConnectionVisual((AttributeOwner)null);
				return;
			case 8:
				setText(TEXT_EDEFAULT);
				return;
			case 9:
				setItem((TextContainer)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 7:
				return sourceConnectionVisual != null;
			case 8:
				return TEXT_EDEFAULT == null ? text != null : !TEXT_EDEFAULT.equals(text);
			case 9:
				return item != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (text: ");
		result.append(text);
		result.append(')');
		return result.toString();
	}

} //TextElementImpl
