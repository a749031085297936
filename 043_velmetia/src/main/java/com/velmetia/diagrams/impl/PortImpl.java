/*
 * Models a named element with a label reference and two element references, from and to, each kept
 * in step with its other end. The name is not stored here; it is read and written through
 * LabelTextUtil. Each reference setter follows one order when the value changes. It asks the old
 * target to drop its back-reference, asks the new target to add one, stores the value through a
 * basicSet that queues a notification, and dispatches the chain once. The from and to ends use
 * opposite IDs 12 and 11 on DiagramElement, and both resolve proxies lazily on get.
 * eBaseStructuralFeatureID and eDerivedStructuralFeatureID translate IDs 19 and 20 to and from
 * NamedNode's 6 and 7.
 */
package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.NamedNode;
import com.velmetia.diagrams.Dependency;
import com.velmetia.diagrams.TextLabel;
import com.velmetia.diagrams.util2.LabelTextUtil;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Port</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.velmetia.diagrams.impl.PortImpl#getName <em>Name</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.PortImpl#getLabel <em>Label</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.PortImpl#getFromElement <em>From Element</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.PortImpl#getToElement <em>To Element</em>}</li>
 * </ul>
 */
public class PortImpl extends ContainerBase implements Dependency {
	protected PortImpl() {
		super();
	}

	/**
	 * The default value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @see #getName()
	 */
	protected static final String NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getLabel() <em>Label</em>}' reference.
	 * @see #getLabel()
	 */
	protected TextLabel node;

	/**
	 * The cached value of the '{@link #getFromElement() <em>From Element</em>}' reference.
	 * @see #getFromElement()
	 */
	protected DiagramElement sourceAnchor2;

	/**
	 * The cached value of the '{@link #getToElement() <em>To Element</em>}' reference.
	 * @see #getToElement()
	 */
	protected DiagramElement targetAnchor2;

	@Override
	protected EClass eStaticClass() {
		// Reflective features not handled here resolve against the DEPENDENCY_VISUAL classifier.
		return DiagramsPackage.Classifiers.DEPENDENCY_VISUAL;
	}

	@Override
	public String getName() {
		// Derived through LabelTextUtil on each call; NAME_EDEFAULT is used only by eUnset and
		// eIsSet.
		return LabelTextUtil.getLabelText(this);
	}

	@Override
	public void setName(String newName) {
		LabelTextUtil.setLabelText(this, newName);
	}

	@Override
	public TextLabel getLabel() {
		return node;
	}

	public NotificationChain basicSetNode(TextLabel newNode, NotificationChain msgs) {
		// Stores the label without touching the label's side. The notification becomes the chain
		// head when msgs is null, or is appended otherwise.
		TextLabel oldNode = node;
		node = newNode;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 20, oldNode, newNode);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setLabel(TextLabel newNode) {
		// Compared by identity; passing the current label only sends a touch notification with
		// equal old and new values.
		if (newNode != node) {
			NotificationChain msgs = null;
			// The old label releases its back-reference before the new one gains it, and
			// everything is dispatched together after the field changes.
			if (node != null)
				msgs = ((InternalEObject)node).eInverseRemove(this, 8, TextLabel.class, msgs);
			if (newNode != null)
				msgs = ((InternalEObject)newNode).eInverseAdd(this, 8, TextLabel.class, msgs);
			msgs = basicSetNode(newNode, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 20, newNode, newNode));
	}

	@Override
	public DiagramElement getFromElement() {
		// On first access after loading, a proxy is replaced in the field by the resolved object.
		// RESOLVE is sent only if resolution produced a different object. An unresolvable proxy
		// comes back unchanged and stays in the field.
		if (sourceAnchor2 != null && sourceAnchor2.eIsProxy()) {
			InternalEObject oldSourceAnchor = (InternalEObject)sourceAnchor2;
			sourceAnchor2 = (DiagramElement)eResolveProxy(oldSourceAnchor);
			if (sourceAnchor2 != oldSourceAnchor) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 21, oldSourceAnchor, sourceAnchor2));
			}
		}
		return sourceAnchor2;
	}

	public DiagramElement basicGetSourceAnchor() {
		// Returns the raw field, possibly an unresolved proxy; eGet uses it when resolve is false.
		return sourceAnchor2;
	}

	public NotificationChain basicSetSourceAnchor(DiagramElement newSourceAnchor, NotificationChain msgs) {
		// Changes only this side; callers must already have updated the DiagramElement at either
		// end.
		DiagramElement oldSourceAnchor = sourceAnchor2;
		sourceAnchor2 = newSourceAnchor;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 21, oldSourceAnchor, newSourceAnchor);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setFromElement(DiagramElement newSourceAnchor) {
		// Opposite ID 12 on DiagramElement is used both to release the old element and to register
		// with the new one.
		if (newSourceAnchor != sourceAnchor2) {
			NotificationChain msgs = null;
			if (sourceAnchor2 != null)
				msgs = ((InternalEObject)sourceAnchor2).eInverseRemove(this, 12, DiagramElement.class, msgs);
			if (newSourceAnchor != null)
				msgs = ((InternalEObject)newSourceAnchor).eInverseAdd(this, 12, DiagramElement.class, msgs);
			msgs = basicSetSourceAnchor(newSourceAnchor, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 21, newSourceAnchor, newSourceAnchor));
	}

	@Override
	public DiagramElement getToElement() {
		// Same lazy proxy resolution as getFromElement, with RESOLVE notifications under feature
		// 22.
		if (targetAnchor2 != null && targetAnchor2.eIsProxy()) {
			InternalEObject oldTargetAnchor = (InternalEObject)targetAnchor2;
			targetAnchor2 = (DiagramElement)eResolveProxy(oldTargetAnchor);
			if (targetAnchor2 != oldTargetAnchor) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 22, oldTargetAnchor, targetAnchor2));
			}
		}
		return targetAnchor2;
	}

	public DiagramElement basicGetTargetAnchor() {
		return targetAnchor2;
	}

	public NotificationChain basicSetTargetAnchor(DiagramElement newTargetAnchor, NotificationChain msgs) {
		DiagramElement oldTargetAnchor = targetAnchor2;
		targetAnchor2 = newTargetAnchor;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 22, oldTargetAnchor, newTargetAnchor);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setToElement(DiagramElement newTargetAnchor) {
		// Same sequence as setFromElement, but with opposite ID 11 on DiagramElement.
		if (newTargetAnchor != targetAnchor2) {
			NotificationChain msgs = null;
			if (targetAnchor2 != null)
				msgs = ((InternalEObject)targetAnchor2).eInverseRemove(this, 11, DiagramElement.class, msgs);
			if (newTargetAnchor != null)
				msgs = ((InternalEObject)newTargetAnchor).eInverseAdd(this, 11, DiagramElement.class, msgs);
			msgs = basicSetTargetAnchor(newTargetAnchor, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 22, newTargetAnchor, newTargetAnchor));
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		// Called when the other end sets its side. The current target is released first so it no
		// longer points back here, then the new one is stored. For the label the release uses the
		// ID derived from EOPPOSITE_FEATURE_BASE and feature 20, with no class.
		switch (featureID) {
			case 20:
				if (node != null)
					msgs = ((InternalEObject)node).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 20, null, msgs);
				return basicSetNode((TextLabel)otherEnd, msgs);
			case 21:
				if (sourceAnchor2 != null)
					msgs = ((InternalEObject)sourceAnchor2).eInverseRemove(this, 12, DiagramElement.class, msgs);
				return basicSetSourceAnchor((DiagramElement)otherEnd, msgs);
			case 22:
				if (targetAnchor2 != null)
					msgs = ((InternalEObject)targetAnchor2).eInverseRemove(this, 11, DiagramElement.class, msgs);
				return basicSetTargetAnchor((DiagramElement)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		// Clears only this side; the caller is already updating the other end.
		switch (featureID) {
			case 20:
				return basicSetNode(null, msgs);
			case 21:
				return basicSetSourceAnchor((DiagramElement)null, msgs);
			case 22:
				return basicSetTargetAnchor((DiagramElement)null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 19:
				return getName();
			case 20:
				return getLabel();
			case 21:
				// With resolve false the raw reference is returned, so a proxy can come back
				// unresolved.
				if (resolve) return getFromElement();
				return basicGetSourceAnchor();
			case 22:
				if (resolve) return getToElement();
				return basicGetTargetAnchor();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 19:
				setName((String)newValue);
				return;
			case 20:
				setLabel((TextLabel)newValue);
				return;
			case 21:
				setFromElement((DiagramElement)newValue);
				return;
			case 22:
				setToElement((DiagramElement)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 19:
				// The null default is passed to setName, so LabelTextUtil decides what clearing
				// the name means.
				setName(NAME_EDEFAULT);
				return;
			case 20:
				setLabel((TextLabel)null);
				return;
			case 21:
				setFromElement((DiagramElement)null);
				return;
			case 22:
				setToElement((DiagramElement)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 19:
				// ID 19 calls getName and so depends on LabelTextUtil. IDs 21 and 22 test the raw
				// fields without resolving, so an unresolved proxy counts as set.
				return NAME_EDEFAULT == null ? getName() != null : !NAME_EDEFAULT.equals(getName());
			case 20:
				return node != null;
			case 21:
				return sourceAnchor2 != null;
			case 22:
				return targetAnchor2 != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public int eBaseStructuralFeatureID(int derivedFeatureID, Class<?> baseClass) {
		// For NamedNode, 19 maps to 6 and 20 maps to 7. Any other ID, such as 21, gives -1,
		// meaning it is not a NamedNode feature; other base classes go to the superclass.
		if (baseClass == NamedNode.class) {
			switch (derivedFeatureID) {
				case 19: return 6;
				case 20: return 7;
				default: return -1;
			}
		}
		return super.eBaseStructuralFeatureID(derivedFeatureID, baseClass);
	}

	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		// Inverse of eBaseStructuralFeatureID: NamedNode's 6 becomes 19 and 7 becomes 20, and
		// anything else gives -1.
		if (baseClass == NamedNode.class) {
			switch (baseFeatureID) {
				case 6: return 19;
				case 7: return 20;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

} //PortImpl
