package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.diagrams.impl.ClassDiagramImpl;
import com.velmetia.uml.diagrams.classifier.Association2;
import com.velmetia.uml.diagrams.classifier.AssociationEnd;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.Namespace2;
import com.velmetia.uml.diagrams.classifier.PackageImport;
import com.velmetia.uml.diagrams.classifier.Property2;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.EObjectWithInverseResolvingEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.uml2.common.util.DerivedUnionEObjectEList;

/**
 * An implementation of the model object '<em><b>Association2</b></em>'.
 */
public class PackageImpl2 extends ClassDiagramImpl implements Association2 {
	protected EList<PackageImport> packageImports;

	protected EList<Property2> qualifiers;

	protected PackageImpl2() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.ASSOCIATION2;
	}

	@Override
	public EList<PackageImport> getPackageImports() {
		if (packageImports == null) {
			packageImports = new EObjectWithInverseResolvingEList<PackageImport>(PackageImport.class, this, 18, 20);
		}
		return packageImports;
	}

	@Override
	public AssociationEnd getMemberEnd() {
		if (eContainerFeatureID() != 19) return null;
		return (AssociationEnd)eInternalContainer();
	}

	public NotificationChain basicSetMemberEnd(AssociationEnd newMemberEnd, NotificationChain msgs) {
		msgs = eBasicSetContainer((InternalEObject)newMemberEnd, 19, msgs);
		return msgs;
	}

	@Override
	public void setMemberEnd(AssociationEnd newMemberEnd) {
		if (newMemberEnd != eInternalContainer() || (eContainerFeatureID() != 19 && newMemberEnd != null)) {
			if (EcoreUtil.isAncestor(this, newMemberEnd))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newMemberEnd != null)
				msgs = ((InternalEObject)newMemberEnd).eInverseAdd(this, 24, AssociationEnd.class, msgs);
			msgs = basicSetMemberEnd(newMemberEnd, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 19, newMemberEnd, newMemberEnd));
	}

	@Override
	public EList<Property2> getQualifiers() {
		if (qualifiers == null) {
			qualifiers = new EObjectContainmentWithInverseEList<Property2>(Property2.class, this, 20, 20);
		}
		return qualifiers;
	}

	/**
	 * The qualifier visuals are the border decoration items of this container.
	 */
	@Override
	public EList<com.velmetia.diagrams.DiagramContainer> getItems() {
		return new DerivedUnionEObjectEList<com.velmetia.diagrams.DiagramContainer>(com.velmetia.diagrams.DiagramContainer.class, this, 17, ITEMS_ESUBSETS);
	}

	protected static final int[] ITEMS_ESUBSETS = new int[] {20};

	@Override
	public boolean isSetItems() {
		return super.isSetItems() || eIsSet(20);
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 18:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getPackageImports()).basicAdd(otherEnd, msgs);
			case 19:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetMemberEnd((AssociationEnd)otherEnd, msgs);
			case 20:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getQualifiers()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 18:
				return ((InternalEList<?>)getPackageImports()).basicRemove(otherEnd, msgs);
			case 19:
				return basicSetMemberEnd(null, msgs);
			case 20:
				return ((InternalEList<?>)getQualifiers()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case 19:
				return eInternalContainer().eInverseRemove(this, 24, AssociationEnd.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 18:
				return getPackageImports();
			case 19:
				return getMemberEnd();
			case 20:
				return getQualifiers();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 18:
				getPackageImports().clear();
				getPackageImports().addAll((Collection<? extends PackageImport>)newValue);
				return;
			case 19:
				setMemberEnd((AssociationEnd)newValue);
				return;
			case 20:
				getQualifiers().clear();
				getQualifiers().addAll((Collection<? extends Property2>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 18:
				getPackageImports().clear();
				return;
			case 19:
				setMemberEnd((AssociationEnd)null);
				return;
			case 20:
				getQualifiers().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 18:
				return packageImports != null && !packageImports.isEmpty();
			case 19:
				return getMemberEnd() != null;
			case 20:
				return qualifiers != null && !qualifiers.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public int eBaseStructuralFeatureID(int derivedFeatureID, Class<?> baseClass) {
		if (baseClass == Namespace2.class) {
			switch (derivedFeatureID) {
				case 18: return 6;
				default: return -1;
			}
		}
		return super.eBaseStructuralFeatureID(derivedFeatureID, baseClass);
	}

	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		if (baseClass == Namespace2.class) {
			switch (baseFeatureID) {
				case 6: return 18;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

} //PackageImpl2
