package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.diagrams.impl.AbstractModelReferenceImpl;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.Namespace2;
import com.velmetia.uml.diagrams.classifier.PackageImport;

import java.util.Collection;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectWithInverseResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Namespace2</b></em>'.
 */
public class NamespaceImpl2 extends AbstractModelReferenceImpl implements Namespace2 {
	protected EList<PackageImport> packageImports;

	protected NamespaceImpl2() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.NAMESPACE2;
	}

	@Override
	public EList<PackageImport> getPackageImports() {
		if (packageImports == null) {
			packageImports = new EObjectWithInverseResolvingEList<PackageImport>(PackageImport.class, this, 6, 20);
		}
		return packageImports;
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 6:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getPackageImports()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 6:
				return ((InternalEList<?>)getPackageImports()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 6:
				return getPackageImports();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 6:
				getPackageImports().clear();
				getPackageImports().addAll((Collection<? extends PackageImport>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 6:
				getPackageImports().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 6:
				return packageImports != null && !packageImports.isEmpty();
		}
		return super.eIsSet(featureID);
	}

} //NamespaceImpl2
