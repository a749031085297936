package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.diagrams.OperationNode;
import com.velmetia.diagrams.impl.AssociationEndImpl;
import com.velmetia.uml.diagrams.classifier.Association2;
import com.velmetia.uml.diagrams.classifier.AssociationEnd;
import com.velmetia.uml.diagrams.classifier.AssociationEndPair;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An implementation of the model object '<em><b>AssociationEnd</b></em>'.
 */
public class QualifierImpl extends AssociationEndImpl implements AssociationEnd {
	protected static final String AGGREGATION_EDEFAULT = null;

	protected String aggregation = AGGREGATION_EDEFAULT;

	protected Association2 associationOwner;

	protected QualifierImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.ASSOCIATION_END;
	}

	@Override
	public AssociationEndPair getAssociationRef() {
		if (eContainerFeatureID() != 21) return null;
		return (AssociationEndPair)eInternalContainer();
	}

	public NotificationChain basicSetAssociationRef(AssociationEndPair newAssociationRef, NotificationChain msgs) {
		msgs = eBasicSetContainer((InternalEObject)newAssociationRef, 21, msgs);
		return msgs;
	}

	@Override
	public void setAssociationRef(AssociationEndPair newAssociationRef) {
		if (newAssociationRef != eInternalContainer() || (eContainerFeatureID() != 21 && newAssociationRef != null)) {
			if (EcoreUtil.isAncestor(this, newAssociationRef))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newAssociationRef != null)
				msgs = ((InternalEObject)newAssociationRef).eInverseAdd(this, 27, AssociationEndPair.class, msgs);
			msgs = basicSetAssociationRef(newAssociationRef, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 21, newAssociationRef, newAssociationRef));
	}

	@Override
	public AssociationEndPair getOwnedEnd() {
		if (eContainerFeatureID() != 22) return null;
		return (AssociationEndPair)eInternalContainer();
	}

	public NotificationChain basicSetOwnedEnd(AssociationEndPair newOwnedEnd, NotificationChain msgs) {
		msgs = eBasicSetContainer((InternalEObject)newOwnedEnd, 22, msgs);
		return msgs;
	}

	@Override
	public void setOwnedEnd(AssociationEndPair newOwnedEnd) {
		if (newOwnedEnd != eInternalContainer() || (eContainerFeatureID() != 22 && newOwnedEnd != null)) {
			if (EcoreUtil.isAncestor(this, newOwnedEnd))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newOwnedEnd != null)
				msgs = ((InternalEObject)newOwnedEnd).eInverseAdd(this, 28, AssociationEndPair.class, msgs);
			msgs = basicSetOwnedEnd(newOwnedEnd, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 22, newOwnedEnd, newOwnedEnd));
	}

	@Override
	public String getAggregation() {
		return aggregation;
	}

	@Override
	public void setAggregation(String newAggregation) {
		String oldAggregation = aggregation;
		aggregation = newAggregation;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 23, oldAggregation, aggregation));
	}

	@Override
	public Association2 getAssociationOwner() {
		return associationOwner;
	}

	public NotificationChain basicSetAssociationOwner(Association2 newAssociationOwner, NotificationChain msgs) {
		Association2 oldAssociationOwner = associationOwner;
		associationOwner = newAssociationOwner;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 24, oldAssociationOwner, newAssociationOwner);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setAssociationOwner(Association2 newAssociationOwner) {
		if (newAssociationOwner != associationOwner) {
			NotificationChain msgs = null;
			if (associationOwner != null)
				msgs = ((InternalEObject)associationOwner).eInverseRemove(this, 19, Association2.class, msgs);
			if (newAssociationOwner != null)
				msgs = ((InternalEObject)newAssociationOwner).eInverseAdd(this, 19, Association2.class, msgs);
			msgs = basicSetAssociationOwner(newAssociationOwner, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 24, newAssociationOwner, newAssociationOwner));
	}

	/**
	 * An end visual belongs to the connection that holds it as its source or target end.
	 */
	@Override
	public OperationNode basicGetConnectionRevSource() {
		return getAssociationRef();
	}

	@Override
	public OperationNode basicGetConnectionRevTarget() {
		return getOwnedEnd();
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 21:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetAssociationRef((AssociationEndPair)otherEnd, msgs);
			case 22:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetOwnedEnd((AssociationEndPair)otherEnd, msgs);
			case 24:
				if (associationOwner != null)
					msgs = ((InternalEObject)associationOwner).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 24, null, msgs);
				return basicSetAssociationOwner((Association2)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 21:
				return basicSetAssociationRef(null, msgs);
			case 22:
				return basicSetOwnedEnd(null, msgs);
			case 24:
				return basicSetAssociationOwner(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case 21:
				return eInternalContainer().eInverseRemove(this, 27, AssociationEndPair.class, msgs);
			case 22:
				return eInternalContainer().eInverseRemove(this, 28, AssociationEndPair.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 21:
				return getAssociationRef();
			case 22:
				return getOwnedEnd();
			case 23:
				return getAggregation();
			case 24:
				return getAssociationOwner();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 21:
				setAssociationRef((AssociationEndPair)newValue);
				return;
			case 22:
				setOwnedEnd((AssociationEndPair)newValue);
				return;
			case 23:
				setAggregation((String)newValue);
				return;
			case 24:
				setAssociationOwner((Association2)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 21:
				setAssociationRef((AssociationEndPair)null);
				return;
			case 22:
				setOwnedEnd((AssociationEndPair)null);
				return;
			case 23:
				setAggregation(AGGREGATION_EDEFAULT);
				return;
			case 24:
				setAssociationOwner((Association2)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 21:
				return getAssociationRef() != null;
			case 22:
				return getOwnedEnd() != null;
			case 23:
				return AGGREGATION_EDEFAULT == null ? aggregation != null : !AGGREGATION_EDEFAULT.equals(aggregation);
			case 24:
				return associationOwner != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (aggregation: ");
		result.append(aggregation);
		result.append(')');
		return result.toString();
	}

} //QualifierImpl
