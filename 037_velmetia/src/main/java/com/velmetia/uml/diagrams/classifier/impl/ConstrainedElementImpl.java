package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.diagrams.impl.AbstractModelReferenceImpl;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.Constraint;
import com.velmetia.uml.diagrams.classifier.ParameterableElement;
import com.velmetia.uml.diagrams.classifier.Type2;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Constraint</b></em>'.
 */
public abstract class ConstrainedElementImpl extends AbstractModelReferenceImpl implements Constraint {
	protected EList<Type2> constrainingClassifiers;

	protected Type2 specification;

	protected ConstrainedElementImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.CONSTRAINT;
	}

	@Override
	public EList<Type2> getConstrainingClassifiers() {
		if (constrainingClassifiers == null) {
			constrainingClassifiers = new EObjectContainmentEList<Type2>(Type2.class, this, 6);
		}
		return constrainingClassifiers;
	}

	@Override
	public Type2 getSpecification() {
		return specification;
	}

	public NotificationChain basicSetSpecification(Type2 newSpecification, NotificationChain msgs) {
		Type2 oldSpecification = specification;
		specification = newSpecification;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 7, oldSpecification, newSpecification);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setSpecification(Type2 newSpecification) {
		if (newSpecification != specification) {
			NotificationChain msgs = null;
			if (specification != null)
				msgs = ((InternalEObject)specification).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 7, null, msgs);
			if (newSpecification != null)
				msgs = ((InternalEObject)newSpecification).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 7, null, msgs);
			msgs = basicSetSpecification(newSpecification, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 7, newSpecification, newSpecification));
	}

	@Override
	public ParameterableElement getOwner() {
		if (eContainerFeatureID() != 8) return null;
		return (ParameterableElement)eInternalContainer();
	}

	public NotificationChain basicSetOwner(ParameterableElement newOwner, NotificationChain msgs) {
		msgs = eBasicSetContainer((InternalEObject)newOwner, 8, msgs);
		return msgs;
	}

	@Override
	public void setOwner(ParameterableElement newOwner) {
		if (newOwner != eInternalContainer() || (eContainerFeatureID() != 8 && newOwner != null)) {
			if (EcoreUtil.isAncestor(this, newOwner))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newOwner != null)
				msgs = ((InternalEObject)newOwner).eInverseAdd(this, 7, ParameterableElement.class, msgs);
			msgs = basicSetOwner(newOwner, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 8, newOwner, newOwner));
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 8:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetOwner((ParameterableElement)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 6:
				return ((InternalEList<?>)getConstrainingClassifiers()).basicRemove(otherEnd, msgs);
			case 7:
				return basicSetSpecification(null, msgs);
			case 8:
				return basicSetOwner(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case 8:
				return eInternalContainer().eInverseRemove(this, 7, ParameterableElement.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 6:
				return getConstrainingClassifiers();
			case 7:
				return getSpecification();
			case 8:
				return getOwner();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 6:
				getConstrainingClassifiers().clear();
				getConstrainingClassifiers().addAll((Collection<? extends Type2>)newValue);
				return;
			case 7:
				setSpecification((Type2)newValue);
				return;
			case 8:
				setOwner((ParameterableElement)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 6:
				getConstrainingClassifiers().clear();
				return;
			case 7:
				setSpecification((Type2)null);
				return;
			case 8:
				setOwner((ParameterableElement)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 6:
				return constrainingClassifiers != null && !constrainingClassifiers.isEmpty();
			case 7:
				return specification != null;
			case 8:
				return getOwner() != null;
		}
		return super.eIsSet(featureID);
	}

} //ConstrainedElementImpl
