package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.diagrams.impl.ContainerBase;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.Namespace2;
import com.velmetia.uml.diagrams.classifier.Package;
import com.velmetia.uml.diagrams.classifier.PackageImport;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>PackageImport</b></em>'.
 */
public class ClassifierLinkImpl extends ContainerBase implements PackageImport {
	protected Package package_;

	protected Namespace2 importedPackage;

	protected ClassifierLinkImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.PACKAGE_IMPORT;
	}

	@Override
	public Package getPackage() {
		if (package_ != null && package_.eIsProxy()) {
			InternalEObject oldPackage = (InternalEObject)package_;
			package_ = (Package)eResolveProxy(oldPackage);
			if (package_ != oldPackage) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 19, oldPackage, package_));
			}
		}
		return package_;
	}

	public Package basicGetPackage() {
		return package_;
	}

	public NotificationChain basicSetPackage(Package newPackage, NotificationChain msgs) {
		Package oldPackage = package_;
		package_ = newPackage;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 19, oldPackage, newPackage);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setPackage(Package newPackage) {
		if (newPackage != package_) {
			NotificationChain msgs = null;
			if (package_ != null)
				msgs = ((InternalEObject)package_).eInverseRemove(this, 24, Package.class, msgs);
			if (newPackage != null)
				msgs = ((InternalEObject)newPackage).eInverseAdd(this, 24, Package.class, msgs);
			msgs = basicSetPackage(newPackage, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 19, newPackage, newPackage));
	}

	@Override
	public Namespace2 getImportedPackage() {
		if (importedPackage != null && importedPackage.eIsProxy()) {
			InternalEObject oldImportedPackage = (InternalEObject)importedPackage;
			importedPackage = (Namespace2)eResolveProxy(oldImportedPackage);
			if (importedPackage != oldImportedPackage) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 20, oldImportedPackage, importedPackage));
			}
		}
		return importedPackage;
	}

	public Namespace2 basicGetImportedPackage() {
		return importedPackage;
	}

	public NotificationChain basicSetImportedPackage(Namespace2 newImportedPackage, NotificationChain msgs) {
		Namespace2 oldImportedPackage = importedPackage;
		importedPackage = newImportedPackage;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 20, oldImportedPackage, newImportedPackage);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setImportedPackage(Namespace2 newImportedPackage) {
		if (newImportedPackage != importedPackage) {
			NotificationChain msgs = null;
			if (importedPackage != null)
				msgs = ((InternalEObject)importedPackage).eInverseRemove(this, 6, Namespace2.class, msgs);
			if (newImportedPackage != null)
				msgs = ((InternalEObject)newImportedPackage).eInverseAdd(this, 6, Namespace2.class, msgs);
			msgs = basicSetImportedPackage(newImportedPackage, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 20, newImportedPackage, newImportedPackage));
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 19:
				if (package_ != null)
					msgs = ((InternalEObject)package_).eInverseRemove(this, 24, Package.class, msgs);
				return basicSetPackage((Package)otherEnd, msgs);
			case 20:
				if (importedPackage != null)
					msgs = ((InternalEObject)importedPackage).eInverseRemove(this, 6, Namespace2.class, msgs);
				return basicSetImportedPackage((Namespace2)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 19:
				return basicSetPackage(null, msgs);
			case 20:
				return basicSetImportedPackage(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 19:
				if (resolve) return getPackage();
				return basicGetPackage();
			case 20:
				if (resolve) return getImportedPackage();
				return basicGetImportedPackage();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 19:
				setPackage((Package)newValue);
				return;
			case 20:
				setImportedPackage((Namespace2)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 19:
				setPackage((Package)null);
				return;
			case 20:
				setImportedPackage((Namespace2)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 19:
				return package_ != null;
			case 20:
				return importedPackage != null;
		}
		return super.eIsSet(featureID);
	}

} //ClassifierLinkImpl
