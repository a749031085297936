package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.diagrams.NamedNode;
import com.velmetia.diagrams.TextLabel;
import com.velmetia.diagrams.impl.ContainerBase;
import com.velmetia.diagrams.util2.LabelTextUtil;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.Extension2;
import com.velmetia.uml.diagrams.classifier.Generalization2;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Generalization2</b></em>'.
 */
public class DiagramImpl extends ContainerBase implements Generalization2 {
	protected static final String NAME_EDEFAULT = null;

	protected TextLabel nameVisual;

	protected Extension2 extension;

	protected Classifier2 general;

	protected DiagramImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.GENERALIZATION2;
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
		return nameVisual;
	}

	public NotificationChain basicSetLabel(TextLabel newNameVisual, NotificationChain msgs) {
		TextLabel oldNameVisual = nameVisual;
		nameVisual = newNameVisual;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 20, oldNameVisual, newNameVisual);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setLabel(TextLabel newNameVisual) {
		if (newNameVisual != nameVisual) {
			NotificationChain msgs = null;
			if (nameVisual != null)
				msgs = ((InternalEObject)nameVisual).eInverseRemove(this, 8, TextLabel.class, msgs);
			if (newNameVisual != null)
				msgs = ((InternalEObject)newNameVisual).eInverseAdd(this, 8, TextLabel.class, msgs);
			msgs = basicSetLabel(newNameVisual, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 20, newNameVisual, newNameVisual));
	}

	@Override
	public Extension2 getExtension() {
		if (extension != null && extension.eIsProxy()) {
			InternalEObject oldExtension = (InternalEObject)extension;
			extension = (Extension2)eResolveProxy(oldExtension);
			if (extension != oldExtension) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 21, oldExtension, extension));
			}
		}
		return extension;
	}

	public Extension2 basicGetExtension() {
		return extension;
	}

	public NotificationChain basicSetExtension(Extension2 newExtension, NotificationChain msgs) {
		Extension2 oldExtension = extension;
		extension = newExtension;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 21, oldExtension, newExtension);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setExtension(Extension2 newExtension) {
		if (newExtension != extension) {
			NotificationChain msgs = null;
			if (extension != null)
				msgs = ((InternalEObject)extension).eInverseRemove(this, 36, Extension2.class, msgs);
			if (newExtension != null)
				msgs = ((InternalEObject)newExtension).eInverseAdd(this, 36, Extension2.class, msgs);
			msgs = basicSetExtension(newExtension, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 21, newExtension, newExtension));
	}

	@Override
	public Classifier2 getGeneral() {
		if (general != null && general.eIsProxy()) {
			InternalEObject oldGeneral = (InternalEObject)general;
			general = (Classifier2)eResolveProxy(oldGeneral);
			if (general != oldGeneral) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 22, oldGeneral, general));
			}
		}
		return general;
	}

	public Classifier2 basicGetGeneral() {
		return general;
	}

	public NotificationChain basicSetGeneral(Classifier2 newGeneral, NotificationChain msgs) {
		Classifier2 oldGeneral = general;
		general = newGeneral;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 22, oldGeneral, newGeneral);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setGeneral(Classifier2 newGeneral) {
		if (newGeneral != general) {
			NotificationChain msgs = null;
			if (general != null)
				msgs = ((InternalEObject)general).eInverseRemove(this, 31, Classifier2.class, msgs);
			if (newGeneral != null)
				msgs = ((InternalEObject)newGeneral).eInverseAdd(this, 31, Classifier2.class, msgs);
			msgs = basicSetGeneral(newGeneral, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 22, newGeneral, newGeneral));
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 20:
				if (nameVisual != null)
					msgs = ((InternalEObject)nameVisual).eInverseRemove(this, 8, TextLabel.class, msgs);
				return basicSetLabel((TextLabel)otherEnd, msgs);
			case 21:
				if (extension != null)
					msgs = ((InternalEObject)extension).eInverseRemove(this, 36, Extension2.class, msgs);
				return basicSetExtension((Extension2)otherEnd, msgs);
			case 22:
				if (general != null)
					msgs = ((InternalEObject)general).eInverseRemove(this, 31, Classifier2.class, msgs);
				return basicSetGeneral((Classifier2)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 20:
				return basicSetLabel(null, msgs);
			case 21:
				return basicSetExtension(null, msgs);
			case 22:
				return basicSetGeneral(null, msgs);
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
				if (resolve) return getExtension();
				return basicGetExtension();
			case 22:
				if (resolve) return getGeneral();
				return basicGetGeneral();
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
				setExtension((Extension2)newValue);
				return;
			case 22:
				setGeneral((Classifier2)newValue);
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
				setLabel((TextLabel)null);
				return;
			case 21:
				setExtension((Extension2)null);
				return;
			case 22:
				setGeneral((Classifier2)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 19:
				return NAME_EDEFAULT == null ? getName() != null : !NAME_EDEFAULT.equals(getName());
			case 20:
				return nameVisual != null;
			case 21:
				return extension != null;
			case 22:
				return general != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public int eBaseStructuralFeatureID(int derivedFeatureID, Class<?> baseClass) {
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
		if (baseClass == NamedNode.class) {
			switch (baseFeatureID) {
				case 6: return 19;
				case 7: return 20;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

} //DiagramImpl
