package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.diagrams.NamedContainer;
import com.velmetia.diagrams.impl.AbstractModelReferenceImpl;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.Constraint;
import com.velmetia.uml.diagrams.classifier.TemplateBinding2;
import com.velmetia.uml.diagrams.classifier.TemplateParameterSubstitution;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An implementation of the model object '<em><b>TemplateParameterSubstitution</b></em>'.
 */
public class TemplateParameterImpl extends AbstractModelReferenceImpl implements TemplateParameterSubstitution {
	protected NamedContainer formal;

	protected Constraint actual;

	protected TemplateParameterImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.TEMPLATE_PARAMETER_SUBSTITUTION;
	}

	@Override
	public NamedContainer getFormal() {
		if (formal != null && formal.eIsProxy()) {
			InternalEObject oldFormal = (InternalEObject)formal;
			formal = (NamedContainer)eResolveProxy(oldFormal);
			if (formal != oldFormal) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 6, oldFormal, formal));
			}
		}
		return formal;
	}

	public NamedContainer basicGetFormal() {
		return formal;
	}

	@Override
	public void setFormal(NamedContainer newFormal) {
		NamedContainer oldFormal = formal;
		formal = newFormal;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 6, oldFormal, formal));
	}

	@Override
	public Constraint getActual() {
		return actual;
	}

	public NotificationChain basicSetActual(Constraint newActual, NotificationChain msgs) {
		Constraint oldActual = actual;
		actual = newActual;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 7, oldActual, newActual);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setActual(Constraint newActual) {
		if (newActual != actual) {
			NotificationChain msgs = null;
			if (actual != null)
				msgs = ((InternalEObject)actual).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 7, null, msgs);
			if (newActual != null)
				msgs = ((InternalEObject)newActual).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 7, null, msgs);
			msgs = basicSetActual(newActual, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 7, newActual, newActual));
	}

	@Override
	public TemplateBinding2 getBinding() {
		if (eContainerFeatureID() != 8) return null;
		return (TemplateBinding2)eInternalContainer();
	}

	public NotificationChain basicSetBinding(TemplateBinding2 newBinding, NotificationChain msgs) {
		msgs = eBasicSetContainer((InternalEObject)newBinding, 8, msgs);
		return msgs;
	}

	@Override
	public void setBinding(TemplateBinding2 newBinding) {
		if (newBinding != eInternalContainer() || (eContainerFeatureID() != 8 && newBinding != null)) {
			if (EcoreUtil.isAncestor(this, newBinding))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newBinding != null)
				msgs = ((InternalEObject)newBinding).eInverseAdd(this, 14, TemplateBinding2.class, msgs);
			msgs = basicSetBinding(newBinding, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 8, newBinding, newBinding));
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 8:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetBinding((TemplateBinding2)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 7:
				return basicSetActual(null, msgs);
			case 8:
				return basicSetBinding(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case 8:
				return eInternalContainer().eInverseRemove(this, 14, TemplateBinding2.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 6:
				if (resolve) return getFormal();
				return basicGetFormal();
			case 7:
				return getActual();
			case 8:
				return getBinding();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 6:
				setFormal((NamedContainer)newValue);
				return;
			case 7:
				setActual((Constraint)newValue);
				return;
			case 8:
				setBinding((TemplateBinding2)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 6:
				setFormal((NamedContainer)null);
				return;
			case 7:
				setActual((Constraint)null);
				return;
			case 8:
				setBinding((TemplateBinding2)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 6:
				return formal != null;
			case 7:
				return actual != null;
			case 8:
				return getBinding() != null;
		}
		return super.eIsSet(featureID);
	}

} //TemplateParameterImpl
