/*
 * Parameter of an operation in a classifier diagram model, holding a name, a default value, an
 * integer direction and a type reference whose other end is kept in step with it. An Operation2
 * can contain the parameter under either of two container features, 18 and 19, and getOperation
 * and getOwnerOperation each report the container only when it holds this object under their own
 * feature. Reference setters collect their events in one chain and dispatch it at the end, while
 * eInverseAdd, eInverseRemove and eBasicRemoveFromContainerFeature are the callbacks through which
 * the other ends update this side. The reflective eGet, eSet, eUnset and eIsSet dispatch on
 * feature IDs 14 to 20.
 */
package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.diagrams.impl.RangeElementImpl;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.Operation2;
import com.velmetia.uml.diagrams.classifier.Parameter2;
import com.velmetia.uml.diagrams.classifier.QuoteStyle;
import com.velmetia.uml.diagrams.classifier.Type2;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class ParameterImpl extends RangeElementImpl
		implements Parameter2 {
	/**
	 * Default for feature 14; getVisibility returns this same constant.
	 */
	protected static final QuoteStyle QUOTE_KIND_EDEFAULT = QuoteStyle.NO_QUOTES;

	protected static final String DEFAULT_VALUE_EDEFAULT = null;

	protected String defaultValue = DEFAULT_VALUE_EDEFAULT;

	/**
	 * The default direction is 0, and eIsSet(16) reports any other value as set.
	 */
	protected static final int DIRECTION_EDEFAULT = 0;

	protected int direction = DIRECTION_EDEFAULT;

	protected static final String NAME_EDEFAULT = null;

	protected String name = NAME_EDEFAULT;

	/**
	 * Feature 20, a non-containment reference whose opposite on Type2 is updated by setType.
	 */
	protected Type2 type;

	protected ParameterImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.PARAMETER2;
	}

	@Override
	public QuoteStyle getVisibility() {
		return QuoteStyle.NO_QUOTES;
	}

	@Override
	public void setQuotes(QuoteStyle newVisibilityKind) {
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public void setDefaultValue(String newDefaultValue) {
		String oldDefaultValue = defaultValue;
		defaultValue = newDefaultValue;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 15,
					oldDefaultValue, defaultValue));
	}

	@Override
	public int getDirection() {
		return direction;
	}

	@Override
	public void setDirection(int newDirection) {
		int oldDirection = direction;
		direction = newDirection;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 16,
					oldDirection, direction));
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
			eNotify(new ENotificationImpl(this, Notification.SET, 17,
					oldName, name));
	}

	@Override
	public Operation2 getOperation() {
		// Returns the container only when it holds this parameter under feature 18; a parameter
		// contained through feature 19 gives null here and is reported by getOwnerOperation
		// instead.
		if (eContainerFeatureID() != 18)
			return null;
		return (Operation2) eInternalContainer();
	}

	/**
	 * Only records the container and its feature ID (18) and adds events to msgs; leaving the old
	 * container and updating the operation's list are the caller's job.
	 */
	public NotificationChain basicSetOperation(
			Operation2 newOperation, NotificationChain msgs) {
		return eBasicSetContainer((InternalEObject) newOperation,
				18, msgs);
	}

	@Override
	public void setOperation(Operation2 newOperation) {
		// Work is needed when the container object changes, or when the same operation holds this
		// parameter under the other feature, which moves it from feature 19 to 18. The ancestor
		// check stops a parameter from being placed inside one of its own descendants.
		if (newOperation != eInternalContainer()
				|| (eContainerFeatureID() != 18 && newOperation != null)) {
			if (EcoreUtil.isAncestor(this, newOperation))
				throw new IllegalArgumentException(
						"Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			// The old container is left first, through eBasicRemoveFromContainerFeature, before
			// the new operation adds this parameter to its feature 19.
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newOperation != null)
				msgs = ((InternalEObject) newOperation)
						.eInverseAdd(
								this,
								19,
								Operation2.class,
								msgs);
			msgs = basicSetOperation(newOperation, msgs);
			if (msgs != null)
				msgs.dispatch();
		} else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this,
					Notification.SET, 18, newOperation,
					newOperation));
	}

	@Override
	public Operation2 getOwnerOperation() {
		// Counterpart of getOperation for container feature 19.
		if (eContainerFeatureID() != 19)
			return null;
		return (Operation2) eInternalContainer();
	}

	public NotificationChain basicSetFunction(
			Operation2 newFunction, NotificationChain msgs) {
		return eBasicSetContainer((InternalEObject) newFunction,
				19, msgs);
	}

	@Override
	public void setFunction(Operation2 newFunction) {
		// Same steps as setOperation, but for container feature 19, with the operation's feature
		// 17 as the opposite end.
		if (newFunction != eInternalContainer()
				|| (eContainerFeatureID() != 19 && newFunction != null)) {
			if (EcoreUtil.isAncestor(this, newFunction))
				throw new IllegalArgumentException(
						"Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newFunction != null)
				msgs = ((InternalEObject) newFunction)
						.eInverseAdd(
								this,
								17,
								Operation2.class,
								msgs);
			msgs = basicSetFunction(newFunction, msgs);
			if (msgs != null)
				msgs.dispatch();
		} else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this,
					Notification.SET, 19, newFunction,
					newFunction));
	}

	@Override
	public Type2 getType() {
		return type;
	}

	public NotificationChain basicSetType(
			Type2 newType, NotificationChain msgs) {
		Type2 oldType = type;
		type = newType;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(
					this, 1, 20, oldType, newType);
			if (msgs == null)
				msgs = notification;
			else
				msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setType(Type2 newType) {
		// Switching types removes this parameter from the old type's feature 18 and adds it to the
		// new type's before the field is stored, and all events are dispatched together; setting
		// the same type again only fires a SET event with equal old and new values.
		if (newType != type) {
			NotificationChain msgs = null;
			if (type != null)
				msgs = ((InternalEObject) type).eInverseRemove(this,
						18, Type2.class, msgs);
			if (newType != null)
				msgs = ((InternalEObject) newType).eInverseAdd(this,
						18, Type2.class, msgs);
			msgs = basicSetType(newType, msgs);
			if (msgs != null)
				msgs.dispatch();
		} else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this,
					Notification.SET, 20, newType, newType));
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd,
			int featureID, NotificationChain msgs) {
		switch (featureID) {
		// Called when an operation adds this parameter: any current container is left first,
		// because a parameter has only one container at a time.
		case 18:
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			return basicSetOperation((Operation2) otherEnd,
					msgs);
		case 19:
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			return basicSetFunction((Operation2) otherEnd,
					msgs);
		case 20:
			// The previous type is told to drop this parameter before the new type is stored.
			if (type != null)
				msgs = ((InternalEObject) type).eInverseRemove(this,
						-21, null, msgs);
			return basicSetType((Type2) otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd,
			int featureID, NotificationChain msgs) {
		switch (featureID) {
		case 18:
			// Removal clears the single-valued side without checking otherEnd.
			return basicSetOperation(null, msgs);
		case 19:
			return basicSetFunction(null, msgs);
		case 20:
			return basicSetType(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(
			NotificationChain msgs) {
		// Chooses which list on the container to leave: container feature 18 maps to the
		// operation's feature 19 and feature 19 maps to its feature 17, the same IDs that
		// setOperation and setFunction add to.
		switch (eContainerFeatureID()) {
		case 18:
			return eInternalContainer().eInverseRemove(this, 19,
					Operation2.class, msgs);
		case 19:
			return eInternalContainer().eInverseRemove(this, 17,
					Operation2.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case 14:
			return getVisibility();
		case 15:
			return getDefaultValue();
		case 16:
			return getDirection();
		case 17:
			return getName();
		case 18:
			return getOperation();
		case 19:
			return getOwnerOperation();
		case 20:
			return getType();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case 14:
			setQuotes((QuoteStyle) newValue);
			return;
		case 15:
			setDefaultValue((String) newValue);
			return;
		case 16:
			setDirection(((Integer) newValue).intValue());
			return;
		case 17:
			setName((String) newValue);
			return;
		case 18:
			setOperation((Operation2) newValue);
			return;
		case 19:
			setFunction((Operation2) newValue);
			return;
		case 20:
			setType((Type2) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		// Unsetting calls each setter with its default: null default value, direction 0, null
		// name, and no container or type.
		switch (featureID) {
		case 14:
			setQuotes(QUOTE_KIND_EDEFAULT);
			return;
		case 15:
			setDefaultValue(DEFAULT_VALUE_EDEFAULT);
			return;
		case 16:
			setDirection(DIRECTION_EDEFAULT);
			return;
		case 17:
			setName(NAME_EDEFAULT);
			return;
		case 18:
			setOperation(null);
			return;
		case 19:
			setFunction(null);
			return;
		case 20:
			setType((Type2) null);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case 14:
			// getVisibility returns the same constant as the default, so this case gives false.
			return getVisibility() != QUOTE_KIND_EDEFAULT;
		case 15:
			return DEFAULT_VALUE_EDEFAULT == null ? defaultValue != null
					: !DEFAULT_VALUE_EDEFAULT.equals(defaultValue);
		case 16:
			return direction != DIRECTION_EDEFAULT;
		case 17:
			return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT
					.equals(name);
		case 18:
			// A container feature counts as set only when the container holds this parameter under
			// exactly that feature.
			return getOperation() != null;
		case 19:
			return getOwnerOperation() != null;
		case 20:
			return type != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// A proxy prints only the inherited form; otherwise, for example, a new parameter prints "
		// (defaultValue: null, direction: 0, name: null)" after it.
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (defaultValue: ");
		result.append(defaultValue);
		result.append(", direction: ");
		result.append(direction);
		result.append(", name: ");
		result.append(name);
		result.append(')');
		return result.toString();
	}

}
