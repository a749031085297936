package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.Diagram;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.DiagramsPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An implementation of the model object '<em><b>Attribute Name To Visual Properties</b></em>': an
 * entry of a diagram item's map from attribute name to the visual properties of that attribute.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.velmetia.diagrams.impl.AttributeNameToVisualPropertiesImpl#getTypedKey <em>Key</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.AttributeNameToVisualPropertiesImpl#getTypedValue <em>Value</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.AttributeNameToVisualPropertiesImpl#getAttributeOwner <em>Attribute Owner</em>}</li>
 * </ul>
 */
public class AttributeNameToVisualPropertiesImpl extends EObjectImpl implements BasicEMap.Entry<String, Diagram> {
	protected static final String KEY_EDEFAULT = null;

	protected String key = KEY_EDEFAULT;

	protected Diagram value;

	protected int hash = -1;

	protected AttributeNameToVisualPropertiesImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.ATTRIBUTE_NAME_TO_VISUAL_PROPERTIES;
	}

	public String getTypedKey() {
		return key;
	}

	public void setTypedKey(String newKey) {
		String oldKey = key;
		key = newKey;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldKey, key));
	}

	public Diagram getTypedValue() {
		return value;
	}

	public NotificationChain basicSetTypedValue(Diagram newValue, NotificationChain msgs) {
		Diagram oldValue = value;
		value = newValue;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 1, oldValue, newValue);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	public void setTypedValue(Diagram newValue) {
		if (newValue != value) {
			NotificationChain msgs = null;
			if (value != null)
				msgs = ((InternalEObject)value).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 1, null, msgs);
			if (newValue != null)
				msgs = ((InternalEObject)newValue).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 1, null, msgs);
			msgs = basicSetTypedValue(newValue, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, newValue, newValue));
	}

	public DiagramObject getAttributeOwner() {
		if (eContainerFeatureID() != 2) return null;
		return (DiagramObject)eInternalContainer();
	}

	public NotificationChain basicSetAttributeOwner(DiagramObject newAttributeOwner, NotificationChain msgs) {
		return eBasicSetContainer((InternalEObject)newAttributeOwner, 2, msgs);
	}

	public void setAttributeOwner(DiagramObject newAttributeOwner) {
		if (newAttributeOwner != eInternalContainer() || (eContainerFeatureID() != 2 && newAttributeOwner != null)) {
			if (EcoreUtil.isAncestor(this, newAttributeOwner))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newAttributeOwner != null)
				msgs = ((InternalEObject)newAttributeOwner).eInverseAdd(this, 3, DiagramObject.class, msgs);
			msgs = basicSetAttributeOwner(newAttributeOwner, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2, newAttributeOwner, newAttributeOwner));
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 2:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetAttributeOwner((DiagramObject)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 1:
				return basicSetTypedValue(null, msgs);
			case 2:
				return basicSetAttributeOwner(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case 2:
				return eInternalContainer().eInverseRemove(this, 3, DiagramObject.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				return getTypedKey();
			case 1:
				return getTypedValue();
			case 2:
				return getAttributeOwner();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				setTypedKey((String)newValue);
				return;
			case 1:
				setTypedValue((Diagram)newValue);
				return;
			case 2:
				setAttributeOwner((DiagramObject)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				setTypedKey(KEY_EDEFAULT);
				return;
			case 1:
				setTypedValue((Diagram)null);
				return;
			case 2:
				setAttributeOwner((DiagramObject)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				return KEY_EDEFAULT == null ? key != null : !KEY_EDEFAULT.equals(key);
			case 1:
				return value != null;
			case 2:
				return getAttributeOwner() != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (key: ");
		result.append(key);
		result.append(')');
		return result.toString();
	}

	@Override
	public int getHash() {
		if (hash == -1) {
			Object theKey = getKey();
			hash = (theKey == null ? 0 : theKey.hashCode());
		}
		return hash;
	}

	@Override
	public void setHash(int hash) {
		this.hash = hash;
	}

	@Override
	public String getKey() {
		return getTypedKey();
	}

	@Override
	public void setKey(String key) {
		setTypedKey(key);
	}

	@Override
	public Diagram getValue() {
		return getTypedValue();
	}

	@Override
	public Diagram setValue(Diagram value) {
		Diagram oldValue = getValue();
		setTypedValue(value);
		return oldValue;
	}

	@SuppressWarnings("unchecked")
	public EMap<String, Diagram> getEMap() {
		EObject container = eContainer();
		return container == null ? null : (EMap<String, Diagram>)container.eGet(eContainmentFeature());
	}

} //AttributeNameToVisualPropertiesImpl
