package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.NamedNode;
import com.velmetia.diagrams.TextLabel;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An implementation of the model object '<em><b>NameVisual</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.velmetia.diagrams.impl.TextLabelImpl#getText <em>Text</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.TextLabelImpl#getNamedElement <em>Named Element</em>}</li>
 * </ul>
 */
public class TextLabelImpl extends ContainedReferenceImpl implements TextLabel {
	protected static final String TEXT_EDEFAULT = null;

	protected String text = TEXT_EDEFAULT;

	protected TextLabelImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.NAME_VISUAL;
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
			eNotify(new ENotificationImpl(this, Notification.SET, 7, oldText, text));
	}

	@Override
	public NamedNode getNamedElement() {
		if (eContainerFeatureID() != 8) return null;
		return (NamedNode)eInternalContainer();
	}

	public NotificationChain basicSetNamedElement(NamedNode newNamedElement, NotificationChain msgs) {
		return eBasicSetContainer((InternalEObject)newNamedElement, 8, msgs);
	}

	@Override
	public void setNamedElement(NamedNode newNamedElement) {
		if (newNamedElement != eInternalContainer() || (eContainerFeatureID() != 8 && newNamedElement != null)) {
			if (EcoreUtil.isAncestor(this, newNamedElement))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newNamedElement != null)
				msgs = ((InternalEObject)newNamedElement).eInverseAdd(this, 7, NamedNode.class, msgs);
			msgs = basicSetNamedElement(newNamedElement, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 8, newNamedElement, newNamedElement));
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 8:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetNamedElement((NamedNode)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 8:
				return basicSetNamedElement(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case 8:
				return eInternalContainer().eInverseRemove(this, 7, NamedNode.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 7:
				return getText();
			case 8:
				return getNamedElement();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 7:
				setText((String)newValue);
				return;
			case 8:
				setNamedElement((NamedNode)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 7:
				setText(TEXT_EDEFAULT);
				return;
			case 8:
				setNamedElement((NamedNode)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 7:
				return TEXT_EDEFAULT == null ? text != null : !TEXT_EDEFAULT.equals(text);
			case 8:
				return getNamedElement() != null;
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

} //TextLabelImpl
