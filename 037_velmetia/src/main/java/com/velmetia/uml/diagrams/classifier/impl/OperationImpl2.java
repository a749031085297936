package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.diagrams.impl.RangeElementImpl;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.Operation2;
import com.velmetia.uml.diagrams.classifier.Parameter2;
import com.velmetia.uml.diagrams.classifier.Type2;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Operation2</b></em>'.
 */
public class OperationImpl2 extends RangeElementImpl implements Operation2 {
	protected static final boolean QUERY_EDEFAULT = false;

	protected boolean query = QUERY_EDEFAULT;

	protected static final String NAME_EDEFAULT = null;

	protected String name = NAME_EDEFAULT;

	protected EList<Parameter2> raisedExceptions;

	protected static final boolean ORDERED_EDEFAULT = false;

	protected boolean ordered = ORDERED_EDEFAULT;

	protected EList<Parameter2> parameters;

	protected Type2 returnType;

	protected OperationImpl2() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.OPERATION2;
	}

	@Override
	public boolean isQuery() {
		return query;
	}

	@Override
	public void setQuery(boolean newQuery) {
		boolean oldQuery = query;
		query = newQuery;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 14, oldQuery, query));
	}

	@Override
	public Classifier2 getClass_() {
		if (eContainerFeatureID() != 15) return null;
		return (Classifier2)eInternalContainer();
	}

	public NotificationChain basicSetClass_(Classifier2 newClass_, NotificationChain msgs) {
		msgs = eBasicSetContainer((InternalEObject)newClass_, 15, msgs);
		return msgs;
	}

	@Override
	public void setClass_(Classifier2 newClass_) {
		if (newClass_ != eInternalContainer() || (eContainerFeatureID() != 15 && newClass_ != null)) {
			if (EcoreUtil.isAncestor(this, newClass_))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newClass_ != null)
				msgs = ((InternalEObject)newClass_).eInverseAdd(this, 25, Classifier2.class, msgs);
			msgs = basicSetClass_(newClass_, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 15, newClass_, newClass_));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 16, oldName, name));
	}

	@Override
	public EList<Parameter2> getRaisedExceptions() {
		if (raisedExceptions == null) {
			raisedExceptions = new EObjectContainmentWithInverseEList<Parameter2>(Parameter2.class, this, 17, 19);
		}
		return raisedExceptions;
	}

	@Override
	public boolean isOrdered() {
		return ordered;
	}

	@Override
	public void setOrdered(boolean newOrdered) {
		boolean oldOrdered = ordered;
		ordered = newOrdered;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 18, oldOrdered, ordered));
	}

	@Override
	public EList<Parameter2> getParameters() {
		if (parameters == null) {
			parameters = new EObjectContainmentWithInverseEList<Parameter2>(Parameter2.class, this, 19, 18);
		}
		return parameters;
	}

	@Override
	public Type2 getReturnType() {
		return returnType;
	}

	public NotificationChain basicSetReturnType(Type2 newReturnType, NotificationChain msgs) {
		Type2 oldReturnType = returnType;
		returnType = newReturnType;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 20, oldReturnType, newReturnType);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	public void setReturnType(Type2 newReturnType) {
		if (newReturnType != returnType) {
			NotificationChain msgs = null;
			if (returnType != null)
				msgs = ((InternalEObject)returnType).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 20, null, msgs);
			if (newReturnType != null)
				msgs = ((InternalEObject)newReturnType).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 20, null, msgs);
			msgs = basicSetReturnType(newReturnType, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 20, newReturnType, newReturnType));
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 15:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetClass_((Classifier2)otherEnd, msgs);
			case 17:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getRaisedExceptions()).basicAdd(otherEnd, msgs);
			case 19:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getParameters()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 15:
				return basicSetClass_(null, msgs);
			case 17:
				return ((InternalEList<?>)getRaisedExceptions()).basicRemove(otherEnd, msgs);
			case 19:
				return ((InternalEList<?>)getParameters()).basicRemove(otherEnd, msgs);
			case 20:
				return basicSetReturnType(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case 15:
				return eInternalContainer().eInverseRemove(this, 25, Classifier2.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 14:
				return isQuery();
			case 15:
				return getClass_();
			case 16:
				return getName();
			case 17:
				return getRaisedExceptions();
			case 18:
				return isOrdered();
			case 19:
				return getParameters();
			case 20:
				return getReturnType();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 14:
				setQuery((Boolean)newValue);
				return;
			case 15:
				setClass_((Classifier2)newValue);
				return;
			case 16:
				setName((String)newValue);
				return;
			case 17:
				getRaisedExceptions().clear();
				getRaisedExceptions().addAll((Collection<? extends Parameter2>)newValue);
				return;
			case 18:
				setOrdered((Boolean)newValue);
				return;
			case 19:
				getParameters().clear();
				getParameters().addAll((Collection<? extends Parameter2>)newValue);
				return;
			case 20:
				setReturnType((Type2)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 14:
				setQuery(QUERY_EDEFAULT);
				return;
			case 15:
				setClass_((Classifier2)null);
				return;
			case 16:
				setName(NAME_EDEFAULT);
				return;
			case 17:
				getRaisedExceptions().clear();
				return;
			case 18:
				setOrdered(ORDERED_EDEFAULT);
				return;
			case 19:
				getParameters().clear();
				return;
			case 20:
				setReturnType((Type2)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 14:
				return query != QUERY_EDEFAULT;
			case 15:
				return getClass_() != null;
			case 16:
				return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
			case 17:
				return raisedExceptions != null && !raisedExceptions.isEmpty();
			case 18:
				return ordered != ORDERED_EDEFAULT;
			case 19:
				return parameters != null && !parameters.isEmpty();
			case 20:
				return returnType != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (query: ");
		result.append(query);
		result.append(", name: ");
		result.append(name);
		result.append(", ordered: ");
		result.append(ordered);
		result.append(')');
		return result.toString();
	}

} //OperationImpl2
