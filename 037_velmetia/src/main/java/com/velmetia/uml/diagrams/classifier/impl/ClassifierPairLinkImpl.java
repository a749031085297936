package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.diagrams.impl.ContainerBase;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.Package;
import com.velmetia.uml.diagrams.classifier.PackageMerge;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>PackageMerge</b></em>'.
 */
public class ClassifierPairLinkImpl extends ContainerBase implements PackageMerge {
	protected Package mergingPackage;

	protected Package mergedPackage;

	protected ClassifierPairLinkImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.PACKAGE_MERGE;
	}

	@Override
	public Package getMergingPackage() {
		if (mergingPackage != null && mergingPackage.eIsProxy()) {
			InternalEObject oldMergingPackage = (InternalEObject)mergingPackage;
			mergingPackage = (Package)eResolveProxy(oldMergingPackage);
			if (mergingPackage != oldMergingPackage) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 19, oldMergingPackage, mergingPackage));
			}
		}
		return mergingPackage;
	}

	public Package basicGetMergingPackage() {
		return mergingPackage;
	}

	public NotificationChain basicSetMergingPackage(Package newMergingPackage, NotificationChain msgs) {
		Package oldMergingPackage = mergingPackage;
		mergingPackage = newMergingPackage;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 19, oldMergingPackage, newMergingPackage);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setMergingPackage(Package newMergingPackage) {
		if (newMergingPackage != mergingPackage) {
			NotificationChain msgs = null;
			if (mergingPackage != null)
				msgs = ((InternalEObject)mergingPackage).eInverseRemove(this, 20, Package.class, msgs);
			if (newMergingPackage != null)
				msgs = ((InternalEObject)newMergingPackage).eInverseAdd(this, 20, Package.class, msgs);
			msgs = basicSetMergingPackage(newMergingPackage, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 19, newMergingPackage, newMergingPackage));
	}

	@Override
	public Package getMergedPackage() {
		if (mergedPackage != null && mergedPackage.eIsProxy()) {
			InternalEObject oldMergedPackage = (InternalEObject)mergedPackage;
			mergedPackage = (Package)eResolveProxy(oldMergedPackage);
			if (mergedPackage != oldMergedPackage) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 20, oldMergedPackage, mergedPackage));
			}
		}
		return mergedPackage;
	}

	public Package basicGetMergedPackage() {
		return mergedPackage;
	}

	public NotificationChain basicSetMergedPackage(Package newMergedPackage, NotificationChain msgs) {
		Package oldMergedPackage = mergedPackage;
		mergedPackage = newMergedPackage;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 20, oldMergedPackage, newMergedPackage);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setMergedPackage(Package newMergedPackage) {
		if (newMergedPackage != mergedPackage) {
			NotificationChain msgs = null;
			if (mergedPackage != null)
				msgs = ((InternalEObject)mergedPackage).eInverseRemove(this, 19, Package.class, msgs);
			if (newMergedPackage != null)
				msgs = ((InternalEObject)newMergedPackage).eInverseAdd(this, 19, Package.class, msgs);
			msgs = basicSetMergedPackage(newMergedPackage, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 20, newMergedPackage, newMergedPackage));
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 19:
				if (mergingPackage != null)
					msgs = ((InternalEObject)mergingPackage).eInverseRemove(this, 20, Package.class, msgs);
				return basicSetMergingPackage((Package)otherEnd, msgs);
			case 20:
				if (mergedPackage != null)
					msgs = ((InternalEObject)mergedPackage).eInverseRemove(this, 19, Package.class, msgs);
				return basicSetMergedPackage((Package)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 19:
				return basicSetMergingPackage(null, msgs);
			case 20:
				return basicSetMergedPackage(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 19:
				if (resolve) return getMergingPackage();
				return basicGetMergingPackage();
			case 20:
				if (resolve) return getMergedPackage();
				return basicGetMergedPackage();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 19:
				setMergingPackage((Package)newValue);
				return;
			case 20:
				setMergedPackage((Package)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 19:
				setMergingPackage((Package)null);
				return;
			case 20:
				setMergedPackage((Package)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 19:
				return mergingPackage != null;
			case 20:
				return mergedPackage != null;
		}
		return super.eIsSet(featureID);
	}

} //ClassifierPairLinkImpl
