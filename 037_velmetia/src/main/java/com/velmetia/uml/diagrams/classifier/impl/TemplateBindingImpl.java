package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.diagrams.impl.EdgeImpl;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.TemplateBinding2;
import com.velmetia.uml.diagrams.classifier.TemplateParameterSubstitution;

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
 * An implementation of the model object '<em><b>TemplateBinding2</b></em>'.
 */
public class TemplateBindingImpl extends EdgeImpl implements TemplateBinding2 {
	protected Classifier2 ownerType;

	protected static final boolean HIDDEN_EDEFAULT = false;

	protected boolean hidden = HIDDEN_EDEFAULT;

	protected EList<TemplateParameterSubstitution> parameterSubstitutions;

	protected Classifier2 formalType;

	protected TemplateBindingImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.TEMPLATE_BINDING2;
	}

	@Override
	public Classifier2 getOwnerType() {
		if (ownerType != null && ownerType.eIsProxy()) {
			InternalEObject oldOwnerType = (InternalEObject)ownerType;
			ownerType = (Classifier2)eResolveProxy(oldOwnerType);
			if (ownerType != oldOwnerType) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 12, oldOwnerType, ownerType));
			}
		}
		return ownerType;
	}

	public Classifier2 basicGetOwnerType() {
		return ownerType;
	}

	public NotificationChain basicSetOwnerType(Classifier2 newOwnerType, NotificationChain msgs) {
		Classifier2 oldOwnerType = ownerType;
		ownerType = newOwnerType;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 12, oldOwnerType, newOwnerType);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setOwnerType(Classifier2 newOwnerType) {
		if (newOwnerType != ownerType) {
			NotificationChain msgs = null;
			if (ownerType != null)
				msgs = ((InternalEObject)ownerType).eInverseRemove(this, 27, Classifier2.class, msgs);
			if (newOwnerType != null)
				msgs = ((InternalEObject)newOwnerType).eInverseAdd(this, 27, Classifier2.class, msgs);
			msgs = basicSetOwnerType(newOwnerType, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 12, newOwnerType, newOwnerType));
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public void setHidden(boolean newHidden) {
		boolean oldHidden = hidden;
		hidden = newHidden;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 13, oldHidden, hidden));
	}

	@Override
	public EList<TemplateParameterSubstitution> getParameterSubstitutions() {
		if (parameterSubstitutions == null) {
			parameterSubstitutions = new EObjectContainmentWithInverseEList<TemplateParameterSubstitution>(TemplateParameterSubstitution.class, this, 14, 8);
		}
		return parameterSubstitutions;
	}

	@Override
	public Classifier2 getFormalType() {
		if (formalType != null && formalType.eIsProxy()) {
			InternalEObject oldFormalType = (InternalEObject)formalType;
			formalType = (Classifier2)eResolveProxy(oldFormalType);
			if (formalType != oldFormalType) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 15, oldFormalType, formalType));
			}
		}
		return formalType;
	}

	public Classifier2 basicGetFormalType() {
		return formalType;
	}

	public NotificationChain basicSetFormalType(Classifier2 newFormalType, NotificationChain msgs) {
		Classifier2 oldFormalType = formalType;
		formalType = newFormalType;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 15, oldFormalType, newFormalType);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setFormalType(Classifier2 newFormalType) {
		if (newFormalType != formalType) {
			NotificationChain msgs = null;
			if (formalType != null)
				msgs = ((InternalEObject)formalType).eInverseRemove(this, 26, Classifier2.class, msgs);
			if (newFormalType != null)
				msgs = ((InternalEObject)newFormalType).eInverseAdd(this, 26, Classifier2.class, msgs);
			msgs = basicSetFormalType(newFormalType, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 15, newFormalType, newFormalType));
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 12:
				if (ownerType != null)
					msgs = ((InternalEObject)ownerType).eInverseRemove(this, 27, Classifier2.class, msgs);
				return basicSetOwnerType((Classifier2)otherEnd, msgs);
			case 14:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getParameterSubstitutions()).basicAdd(otherEnd, msgs);
			case 15:
				if (formalType != null)
					msgs = ((InternalEObject)formalType).eInverseRemove(this, 26, Classifier2.class, msgs);
				return basicSetFormalType((Classifier2)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 12:
				return basicSetOwnerType(null, msgs);
			case 14:
				return ((InternalEList<?>)getParameterSubstitutions()).basicRemove(otherEnd, msgs);
			case 15:
				return basicSetFormalType(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 12:
				if (resolve) return getOwnerType();
				return basicGetOwnerType();
			case 13:
				return isHidden();
			case 14:
				return getParameterSubstitutions();
			case 15:
				if (resolve) return getFormalType();
				return basicGetFormalType();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 12:
				setOwnerType((Classifier2)newValue);
				return;
			case 13:
				setHidden((Boolean)newValue);
				return;
			case 14:
				getParameterSubstitutions().clear();
				getParameterSubstitutions().addAll((Collection<? extends TemplateParameterSubstitution>)newValue);
				return;
			case 15:
				setFormalType((Classifier2)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 12:
				setOwnerType((Classifier2)null);
				return;
			case 13:
				setHidden(HIDDEN_EDEFAULT);
				return;
			case 14:
				getParameterSubstitutions().clear();
				return;
			case 15:
				setFormalType((Classifier2)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 12:
				return ownerType != null;
			case 13:
				return hidden != HIDDEN_EDEFAULT;
			case 14:
				return parameterSubstitutions != null && !parameterSubstitutions.isEmpty();
			case 15:
				return formalType != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (hidden: ");
		result.append(hidden);
		result.append(')');
		return result.toString();
	}

} //TemplateBindingImpl
