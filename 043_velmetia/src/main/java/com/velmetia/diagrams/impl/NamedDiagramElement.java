/*
 * Extends ContainerBase with a name, a TextLabel reference that has an inverse, and references
 * numbered up to 24. The name has no field: it is read and written through LabelTextUtil, and
 * isDirected is answered by ConnectionVisibilityUtil. Features 21 to 24 also have no field here,
 * their getters return null and their isSet methods return false, so subclasses supply them by
 * overriding.
 */
package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.NamedNode;
import com.velmetia.diagrams.OperationContainer;
import com.velmetia.diagrams.OperationNode;
import com.velmetia.diagrams.TextLabel;
import com.velmetia.diagrams.util2.ConnectionVisibilityUtil;
import com.velmetia.diagrams.util2.LabelTextUtil;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

public abstract class NamedDiagramElement extends ContainerBase implements OperationNode {
	/**
	 * Null default, so eIsSet reduces to getName() != null and eUnset passes null to setName.
	 */
	protected static final String NAME_EDEFAULT = null;
	/**
	 * Backs feature 20, exposed through getLabel and setLabel.
	 */
	protected TextLabel owner;

	protected NamedDiagramElement() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.STRUCTURAL_CONNECTION_VISUAL;
	}

	@Override
	public String getName() {
		return LabelTextUtil.getLabelText(this);
	}

	@Override
	public void setName(String newName) {
		LabelTextUtil.setLabelText(this, newName);
	}

	@Override
	public TextLabel getLabel() {
		return owner;
	}

	/**
	 * Same contract as basicSetHeader in ContainerBase, for feature 20: stores the field, queues a
	 * SET notification when listeners exist, and leaves dispatch to the caller.
	 */
	public NotificationChain basicSetOwner(TextLabel newOwner, NotificationChain msgs) {
		NotificationChain msgs3 = msgs;
		TextLabel oldLabel = owner;
		owner = newOwner;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 20, oldLabel, newOwner);
			if (msgs3 == null)
				msgs3 = notification;
			else
				msgs3.add(notification);
		}
		return msgs3;
	}

	@Override
	public void setLabel(TextLabel newLabel) {
		// Detaches the old label and attaches the new one through feature 8 on TextLabel before
		// storing the field, then dispatches all notifications at once; passing the current label
		// only sends a touch notification.
		if (newLabel != owner) {
			NotificationChain msgs = null;
			if (owner != null)
				msgs = ((InternalEObject) owner).eInverseRemove(this, 8, TextLabel.class, msgs);
			if (newLabel != null)
				msgs = ((InternalEObject) newLabel).eInverseAdd(this, 8, TextLabel.class, msgs);
			msgs = basicSetOwner(newLabel, msgs);
			if (msgs != null)
				msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 20, newLabel, newLabel));
	}

	@Override
	public OperationContainer getParameters() {
		// basicGetTarget returns null here, so this yields null unless a subclass overrides it; a
		// proxy result is resolved before it is returned.
		OperationContainer parameters = basicGetTarget();
		return parameters != null && parameters.eIsProxy() ? (OperationContainer) eResolveProxy((InternalEObject) parameters) : parameters;
	}

	public OperationContainer basicGetTarget() {
		return null;
	}

	@Override
	public OperationContainer getReturnParameters() {
		OperationContainer returnParameters = basicGetSource();
		return returnParameters != null && returnParameters.eIsProxy() ? (OperationContainer) eResolveProxy((InternalEObject) returnParameters) : returnParameters;
	}

	public OperationContainer basicGetSource() {
		return null;
	}

	@Override
	public AssociationEnd getOwnerLink() {
		return null;
	}

	/**
	 * Always throws, so this reference cannot be set through this class.
	 */
	public NotificationChain basicSetLeft(AssociationEnd newOwnerLink, NotificationChain msgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public AssociationEnd getTypeLink() {
		return null;
	}

	public NotificationChain basicSetRight(AssociationEnd newTypeLink, NotificationChain msgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isDirected() {
		return ConnectionVisibilityUtil.isFullyVisible(this);
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		// When a TextLabel links itself here through feature 20, the previous label is first told
		// to drop this object, then the field is replaced without calling back.
		switch (featureID) {
			case 20:
				if (owner != null)
					msgs = ((InternalEObject) owner).eInverseRemove(this, -21, null, msgs);
				return basicSetOwner((TextLabel) otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 20:
				return basicSetOwner(null, msgs);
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
				// With resolve false the raw value from basicGetTarget is returned, so a proxy
				// stays unresolved.
				if (resolve)
					return getParameters();
				return basicGetTarget();
			case 22:
				if (resolve)
					return getReturnParameters();
				return basicGetSource();
			case 23:
				return getOwnerLink();
			case 24:
				return getTypeLink();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 19:
				setName((String) newValue);
				return;
			case 20:
				setLabel((TextLabel) newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 19:
				setName(NAME_EDEFAULT);
				return;
			case 20:
				setLabel(null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 19:
				// NAME_EDEFAULT is null, so the first branch is always taken and the name counts
				// as set whenever the label text is non-null.
				return NAME_EDEFAULT == null ? getName() != null : !NAME_EDEFAULT.equals(getName());
			case 20:
				return owner != null;
			case 21:
				return isSetTarget();
			case 22:
				return isSetSource();
			case 23:
				return isSetLeft();
			case 24:
				return isSetRight();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public int eBaseStructuralFeatureID(int derivedFeatureID, Class<?> baseClass) {
		if (baseClass == NamedNode.class) {
			switch (derivedFeatureID) {
				case 19:
					return 6;
				case 20:
					return 7;
				default:
					return -1;
			}
		}
		return super.eBaseStructuralFeatureID(derivedFeatureID, baseClass);
	}

	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		if (baseClass == NamedNode.class) {
			switch (baseFeatureID) {
				case 6:
					return 19;
				case 7:
					return 20;
				default:
					return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	public boolean isSetTarget() {
		return false;
	}

	public boolean isSetSource() {
		return false;
	}

	public boolean isSetLeft() {
		return false;
	}

	public boolean isSetRight() {
		return false;
	}
}
