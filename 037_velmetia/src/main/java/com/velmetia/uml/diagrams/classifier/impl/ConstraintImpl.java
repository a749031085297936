package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.diagrams.impl.AbstractModelReferenceImpl;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.Constraint;
import com.velmetia.uml.diagrams.classifier.ParameterableElement;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>ParameterableElement</b></em>'.
 */
public class ConstraintImpl extends AbstractModelReferenceImpl implements ParameterableElement {
	protected EList<Constraint> parameters;

	protected ConstraintImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.PARAMETERABLE_ELEMENT;
	}

	/**
	 * The classifier whose template signature this is: the container of the signature, which the
	 * classifier's templateParameter (feature 28) holds.
	 */
	@Override
	public Classifier2 getDefaultElement() {
		if (eContainerFeatureID() != 6) return null;
		return (Classifier2)eInternalContainer();
	}

	public NotificationChain basicSetDefaultElement(Classifier2 newDefaultElement, NotificationChain msgs) {
		return eBasicSetContainer((InternalEObject)newDefaultElement, 6, msgs);
	}

	@Override
	public void setDefaultElement(Classifier2 newDefaultElement) {
		if (newDefaultElement != eInternalContainer() || (eContainerFeatureID() != 6 && newDefaultElement != null)) {
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newDefaultElement != null)
				msgs = ((InternalEObject)newDefaultElement).eInverseAdd(this, 28, Classifier2.class, msgs);
			msgs = basicSetDefaultElement(newDefaultElement, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 6, newDefaultElement, newDefaultElement));
	}

	@Override
	public EList<Constraint> getParameters() {
		if (parameters == null) {
			parameters = new EObjectContainmentWithInverseEList<Constraint>(Constraint.class, this, 7, 8);
		}
		return parameters;
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 6:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetDefaultElement((Classifier2)otherEnd, msgs);
			case 7:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getParameters()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 6:
				return basicSetDefaultElement(null, msgs);
			case 7:
				return ((InternalEList<?>)getParameters()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case 6:
				return eInternalContainer().eInverseRemove(this, 28, Classifier2.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 6:
				return getDefaultElement();
			case 7:
				return getParameters();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 6:
				setDefaultElement((Classifier2)newValue);
				return;
			case 7:
				getParameters().clear();
				getParameters().addAll((Collection<? extends Constraint>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 6:
				setDefaultElement((Classifier2)null);
				return;
			case 7:
				getParameters().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 6:
				return getDefaultElement() != null;
			case 7:
				return parameters != null && !parameters.isEmpty();
		}
		return super.eIsSet(featureID);
	}

} //ConstraintImpl
