/*
 * An EMF model object that holds a lazily created list of package imports kept paired with a
 * reverse reference on each import, plus a single container that is either a Parameter2 (feature
 * 18) or a Property2 (feature 19). The setters move the object between containers by detaching it
 * from the old one, adding it into the new owner's opposite feature and then setting the container
 * pointer. They collect every notification in one chain that is dispatched at the end. The
 * reflective eGet, eSet, eUnset and eIsSet route feature IDs 17 to 19 to these accessors and send
 * all other IDs to the superclass.
 */
package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.diagrams.impl.NamedElement3;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.Namespace2;
import com.velmetia.uml.diagrams.classifier.PackageImport;
import com.velmetia.uml.diagrams.classifier.Parameter2;
import com.velmetia.uml.diagrams.classifier.Property2;
import com.velmetia.uml.diagrams.classifier.Type2;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectWithInverseResolvingEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * Feature IDs: 17 is the package imports list, 18 and 19 are the two
 * possible containers.
 */
public class PackageImpl3 extends NamedElement3
		implements Type2 {

	/**
	 * The package imports, created lazily and kept in sync with their inverse feature.
	 */
	protected EList<PackageImport> packageImports;

	protected PackageImpl3() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.TYPE2;
	}

	@Override
	public EList<PackageImport> getPackageImports() {
		if (packageImports == null) {
			// Adding an import here makes EMF set the import's opposite feature 20 back to this
			// object, so both sides stay consistent.
			packageImports = new EObjectWithInverseResolvingEList<PackageImport>(PackageImport.class, this,
					17,
					20);
		}
		return packageImports;
	}

	@Override
	public Parameter2 getOwnedProperty() {
		// A container held through feature 19 yields null here even though the object has a
		// container.
		if (eContainerFeatureID() != 18) return null;
		return (Parameter2) eInternalContainer();
	}

	public NotificationChain basicSetNamespace(Parameter2 newNamespace, NotificationChain msgs) {
		// This only sets the container pointer and records the change. Leaving the old container
		// and joining the new owner's list are left to setNamespace or eInverseAdd.
		msgs = eBasicSetContainer((InternalEObject)newNamespace, 18, msgs);
		return msgs;
	}

	@Override
	public void setNamespace(Parameter2 newNamespace) {
		// Real work is needed when the container object changes, or when it is the same object
		// held under another feature. Otherwise only a SET notification with equal old and new
		// values is sent.
		if (newNamespace != eInternalContainer() || (eContainerFeatureID() != 18 && newNamespace != null)) {
			// This stops a cycle, for example setting as namespace a Parameter2 that this object
			// already contains directly or indirectly.
			if (EcoreUtil.isAncestor(this, newNamespace))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			// The order is to detach from the old container, then add into the new owner's feature
			// 20, then set the pointer; the notifications are gathered and dispatched once.
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newNamespace != null)
				msgs = ((InternalEObject)newNamespace).eInverseAdd(this, 20, Parameter2.class, msgs);
			msgs = basicSetNamespace(newNamespace, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 18, newNamespace, newNamespace));
	}

	@Override
	public Property2 getOwnedOperation() {
		if (eContainerFeatureID() != 19) return null;
		return (Property2) eInternalContainer();
	}

	public NotificationChain basicSetOwningClassifier(Property2 newOwningClassifier, NotificationChain msgs) {
		msgs = eBasicSetContainer((InternalEObject)newOwningClassifier, 19, msgs);
		return msgs;
	}

	@Override
	public void setOwningClassifier(Property2 newOwningClassifier) {
		// Same flow as setNamespace, but for feature 19 with the Property2 opposite feature 22.
		if (newOwningClassifier != eInternalContainer() || (eContainerFeatureID() != 19 && newOwningClassifier != null)) {
			if (EcoreUtil.isAncestor(this, newOwningClassifier))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newOwningClassifier != null)
				msgs = ((InternalEObject)newOwningClassifier).eInverseAdd(this, 22, Property2.class, msgs);
			msgs = basicSetOwningClassifier(newOwningClassifier, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 19, newOwningClassifier, newOwningClassifier));
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 17:
				// The import side calls this when it sets its reference. basicAdd inserts without
				// calling back, so the two sides do not loop.
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getPackageImports()).basicAdd(otherEnd, msgs);
			case 18:
				// Leaving any previous container first keeps the object inside at most one
				// container.
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetNamespace((Parameter2)otherEnd, msgs);
			case 19:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetOwningClassifier((Property2)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 17:
				return ((InternalEList<?>)getPackageImports()).basicRemove(otherEnd, msgs);
			case 18:
				// The container calls this when it drops this object, so only the pointer is
				// cleared here.
				return basicSetNamespace(null, msgs);
			case 19:
				return basicSetOwningClassifier(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case 18:
				// Each container feature maps to the owner's opposite ID: 18 to 20 on Parameter2,
				// and 19 to 22 on Property2.
				return eInternalContainer().eInverseRemove(this, 20, Parameter2.class, msgs);
			case 19:
				return eInternalContainer().eInverseRemove(this, 22, Property2.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 17:
				return getPackageImports();
			case 18:
				return getOwnedProperty();
			case 19:
				return getOwnedOperation();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 17:
				// The whole list is replaced, and each removal and each add updates the inverse
				// reference on that import.
				getPackageImports().clear();
				getPackageImports().addAll((Collection<? extends PackageImport>)newValue);
				return;
			case 18:
				setNamespace((Parameter2)newValue);
				return;
			case 19:
				setOwningClassifier((Property2)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 17:
				getPackageImports().clear();
				return;
			case 18:
				// Unsetting a container feature means setting it to null, which detaches through
				// the normal setter.
				setNamespace((Parameter2)null);
				return;
			case 19:
				setOwningClassifier((Property2)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 17:
				// A list that was never created counts as unset, so this check does not create it.
				return packageImports != null && !packageImports.isEmpty();
			case 18:
				return getOwnedProperty() != null;
			case 19:
				return getOwnedOperation() != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public int eBaseStructuralFeatureID(int derivedFeatureID, Class<?> baseClass) {
		// Maps this class's feature 17 to Namespace2's feature 6. Any other ID gives -1, meaning
		// Namespace2 has no such feature.
		if (baseClass == Namespace2.class) {
			switch (derivedFeatureID) {
				case 17: return 6;
				default: return -1;
			}
		}
		return super.eBaseStructuralFeatureID(derivedFeatureID, baseClass);
	}

	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		// This is the reverse of eBaseStructuralFeatureID: Namespace2's feature 6 maps back to 17.
		if (baseClass == Namespace2.class) {
			switch (baseFeatureID) {
				case 6: return 17;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

} //PackageImpl3
