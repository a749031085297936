/*
 * Package node in a classifier diagram model that keeps its package imports, owned types, package
 * merges, nested packages and nesting package as references whose opposite end is updated along
 * with it. Each multi-valued reference is a list created on first use that knows its own feature
 * ID and the feature ID on the other object, so adding or removing an element also updates that
 * object. The reflective eGet, eSet, eUnset and eIsSet dispatch on the same feature IDs, 16 to 24,
 * as the typed accessors. eInverseAdd and eInverseRemove are the entry points the other ends use
 * to update only this side, and events are raised only when eNotificationRequired reports
 * listeners.
 */
package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.diagrams.impl.ClassifierNodeImpl;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.Namespace2;
import com.velmetia.uml.diagrams.classifier.Package;
import com.velmetia.uml.diagrams.classifier.PackageImport;
import com.velmetia.uml.diagrams.classifier.PackageMerge;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectWithInverseResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

public class PackageImpl extends ClassifierNodeImpl implements Package {
	/**
	 * Feature 16; stays null until getPackageImports first runs, and eIsSet treats a null list and
	 * an empty list alike.
	 */
	protected EList<PackageImport> packageImports;

	protected EList<Classifier2> ownedTypes;

	protected static final boolean DISPLAY_CONTENTS_EDEFAULT = false;

	/**
	 * Feature 18, read through isURI and written through setDisplayContents; false until set.
	 */
	protected boolean displayContents = DISPLAY_CONTENTS_EDEFAULT;

	/**
	 * Feature 19, exposed as getPackageMergeList; adding or removing an element also updates
	 * feature 20 on that PackageMerge.
	 */
	protected EList<PackageMerge> packagesMergedInto;

	/**
	 * Feature 20, the mirror of packagesMergedInto: its elements are kept in step through their
	 * feature 19, so the two merge lists use the ID pairs 19/20 and 20/19.
	 */
	protected EList<PackageMerge> packageMerges;

	protected static final String NAME_EDEFAULT = null;

	protected String name = NAME_EDEFAULT;

	/**
	 * Feature 22; its opposite is feature 23 (nestingPackage) on each nested Package, so parent
	 * and child always agree.
	 */
	protected EList<Package> nestedPackages;

	/**
	 * Feature 23, a single-valued reference that may hold an unresolved proxy until
	 * getNestingPackage resolves it.
	 */
	protected Package nestingPackage;

	/**
	 * Feature 24, exposed as getPackageImportList; its elements are linked through their feature
	 * 19, while packageImports uses feature 20.
	 */
	protected EList<PackageImport> importedElements;

	protected PackageImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.PACKAGE;
	}

	@Override
	public EList<PackageImport> getPackageImports() {
		// Built on first access, so a package that never uses the reference carries no list; the
		// two numbers are this feature's ID (16) and the PackageImport feature (20) that each add
		// or remove also updates.
		if (packageImports == null) {
			packageImports = new EObjectWithInverseResolvingEList(
					PackageImport.class, this, 16, 20);
		}
		return packageImports;
	}

	@Override
	public EList<Classifier2> getOwnedTypes() {
		if (ownedTypes == null) {
			ownedTypes = new EObjectWithInverseResolvingEList(
					Classifier2.class, this, 17, 20);
		}
		return ownedTypes;
	}

	@Override
	public boolean isURI() {
		return displayContents;
	}

	@Override
	public void setDisplayContents(boolean newDisplayContents) {
		boolean oldDisplayContents = displayContents;
		displayContents = newDisplayContents;
		// 18 is the feature ID that eGet, eSet and eUnset also use for
		// displayContents.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 18,
					oldDisplayContents, displayContents));
	}

	@Override
	public EList<PackageMerge> getPackageMergeList() {
		if (packagesMergedInto == null) {
			packagesMergedInto = new EObjectWithInverseResolvingEList(
					PackageMerge.class, this, 19, 20);
		}
		return packagesMergedInto;
	}

	@Override
	public EList<PackageMerge> getPackageMerges() {
		if (packageMerges == null) {
			packageMerges = new EObjectWithInverseResolvingEList(
					PackageMerge.class, this, 20, 19);
		}
		return packageMerges;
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
			eNotify(new ENotificationImpl(this, Notification.SET, 21,
					oldName, name));
	}

	@Override
	public EList<Package> getNestedPackages() {
		if (nestedPackages == null) {
			nestedPackages = new EObjectWithInverseResolvingEList(
					Package.class, this, 22, 23);
		}
		return nestedPackages;
	}

	@Override
	public Package getNestingPackage() {
		// Only a proxy is resolved: if eResolveProxy yields a different object, the field is
		// replaced and listeners get a RESOLVE event; if it yields the proxy itself, no event is
		// sent and the proxy is returned.
		if (nestingPackage != null && nestingPackage.eIsProxy()) {
			InternalEObject oldNestingPackage = (InternalEObject) nestingPackage;
			nestingPackage = (Package) eResolveProxy(oldNestingPackage);
			if (nestingPackage != oldNestingPackage) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 23,
							oldNestingPackage, nestingPackage));
			}
		}
		return nestingPackage;
	}

	/**
	 * Returns the raw field without resolving a proxy; eGet uses it when resolve is false.
	 */
	public Package basicGetNestingPackage() {
		return nestingPackage;
	}

	/**
	 * Stores the field without touching the other end and, when listeners exist, appends a SET
	 * event (type 1, the value of Notification.SET) to msgs, starting a new chain if msgs is null;
	 * the caller must dispatch the returned chain.
	 */
	public NotificationChain basicSetNestingPackage(
			Package newNestingPackage, NotificationChain msgs) {
		Package oldNestingPackage = nestingPackage;
		nestingPackage = newNestingPackage;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(
					this, 1, 23, oldNestingPackage,
					newNestingPackage);
			if (msgs == null)
				msgs = notification;
			else
				msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setNestingPackage(Package newNestingPackage) {
		// On a real change this package leaves the old parent's nestedPackages (feature 22) and
		// joins the new parent's, and all events gather in one chain dispatched at the end. For
		// example, moving from A to B leaves A's list without this package, puts it in B's list,
		// and sets nestingPackage to B. Setting the same value again only fires a SET event whose
		// old and new values are equal.
		if (newNestingPackage != nestingPackage) {
			NotificationChain msgs = null;
			if (nestingPackage != null)
				msgs = ((InternalEObject) nestingPackage)
						.eInverseRemove(
								this,
								22,
								Package.class,
								msgs);
			if (newNestingPackage != null)
				msgs = ((InternalEObject) newNestingPackage)
						.eInverseAdd(
								this,
								22,
								Package.class,
								msgs);
			msgs = basicSetNestingPackage(newNestingPackage, msgs);
			if (msgs != null)
				msgs.dispatch();
		} else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this,
					Notification.SET, 23, newNestingPackage,
					newNestingPackage));
	}

	@Override
	public EList<PackageImport> getPackageImportList() {
		if (importedElements == null) {
			importedElements = new EObjectWithInverseResolvingEList(
					PackageImport.class, this, 24, 19);
		}
		return importedElements;
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd,
			int featureID, NotificationChain msgs) {
		// Called by the other end of a bidirectional reference; basicAdd and
		// basicSetNestingPackage change only this side, so the two objects do not call each other
		// endlessly.
		switch (featureID) {
		case 16:
			return ((InternalEList) getPackageImports()).basicAdd(
					otherEnd, msgs);
		case 17:
			return ((InternalEList) getOwnedTypes()).basicAdd(otherEnd,
					msgs);
		case 19:
			return ((InternalEList) getPackageMergeList()).basicAdd(
					otherEnd, msgs);
		case 20:
			return ((InternalEList) getPackageMerges()).basicAdd(otherEnd,
					msgs);
		case 22:
			return ((InternalEList) getNestedPackages()).basicAdd(
					otherEnd, msgs);
		case 23:
			// A package has one parent, so it is first taken out of its current parent's
			// nestedPackages before the new parent is stored.
			if (nestingPackage != null)
				msgs = ((InternalEObject) nestingPackage)
						.eInverseRemove(this, 22,
								Package.class, msgs);
			return basicSetNestingPackage((Package) otherEnd,
					msgs);
		case 24:
			return ((InternalEList) getPackageImportList()).basicAdd(
					otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd,
			int featureID, NotificationChain msgs) {
		switch (featureID) {
		case 16:
			return ((InternalEList) getPackageImports())
					.basicRemove(otherEnd, msgs);
		case 17:
			return ((InternalEList) getOwnedTypes()).basicRemove(
					otherEnd, msgs);
		case 19:
			return ((InternalEList) getPackageMergeList())
					.basicRemove(otherEnd, msgs);
		case 20:
			return ((InternalEList) getPackageMerges())
					.basicRemove(otherEnd, msgs);
		case 22:
			return ((InternalEList) getNestedPackages())
					.basicRemove(otherEnd, msgs);
		case 23:
			// The single-valued end is simply cleared; otherEnd is not compared with the current
			// value.
			return basicSetNestingPackage(null, msgs);
		case 24:
			return ((InternalEList) getPackageImportList())
					.basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		// Multi-valued features return the live list, created on demand, so a caller's changes go
		// straight into the model.
		switch (featureID) {
		case 16:
			return getPackageImports();
		case 17:
			return getOwnedTypes();
		case 18:
			return isURI();
		case 19:
			return getPackageMergeList();
		case 20:
			return getPackageMerges();
		case 21:
			return getName();
		case 22:
			return getNestedPackages();
		case 23:
			// resolve selects between proxy resolution and the raw, possibly proxy, reference.
			if (resolve)
				return getNestingPackage();
			return basicGetNestingPackage();
		case 24:
			return getPackageImportList();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * List features are replaced by clearing and then adding each element of newValue, so every
	 * removed or added element also updates its opposite end. newValue must be a Collection or the
	 * cast fails, and a null value for feature 18 fails on unboxing.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case 16:
			getPackageImports().clear();
			getPackageImports().addAll(
					(Collection<? extends PackageImport>) newValue);
			return;
		case 17:
			getOwnedTypes().clear();
			getOwnedTypes().addAll(
					(Collection<? extends Classifier2>) newValue);
			return;
		case 18:
			setDisplayContents(((Boolean) newValue).booleanValue());
			return;
		case 19:
			getPackageMergeList().clear();
			getPackageMergeList().addAll(
					(Collection<? extends PackageMerge>) newValue);
			return;
		case 20:
			getPackageMerges().clear();
			getPackageMerges().addAll(
					(Collection<? extends PackageMerge>) newValue);
			return;
		case 21:
			setName((String) newValue);
			return;
		case 22:
			getNestedPackages().clear();
			getNestedPackages().addAll(
					(Collection<? extends Package>) newValue);
			return;
		case 23:
			setNestingPackage((Package) newValue);
			return;
		case 24:
			getPackageImportList().clear();
			getPackageImportList().addAll(
					(Collection<? extends PackageImport>) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		// Unsetting empties lists rather than dropping them, clears the nesting package through
		// its setter and resets the attributes to their defaults, false and null.
		switch (featureID) {
		case 16:
			getPackageImports().clear();
			return;
		case 17:
			getOwnedTypes().clear();
			return;
		case 18:
			setDisplayContents(DISPLAY_CONTENTS_EDEFAULT);
			return;
		case 19:
			getPackageMergeList().clear();
			return;
		case 20:
			getPackageMerges().clear();
			return;
		case 21:
			setName(NAME_EDEFAULT);
			return;
		case 22:
			getNestedPackages().clear();
			return;
		case 23:
			setNestingPackage(null);
			return;
		case 24:
			getPackageImportList().clear();
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		// A list counts as set only if it has been created and is non-empty, so calling eIsSet
		// never creates a list.
		switch (featureID) {
		case 16:
			return packageImports != null && !packageImports.isEmpty();
		case 17:
			return ownedTypes != null && !ownedTypes.isEmpty();
		case 18:
			return displayContents != DISPLAY_CONTENTS_EDEFAULT;
		case 19:
			return packagesMergedInto != null
					&& !packagesMergedInto.isEmpty();
		case 20:
			return packageMerges != null && !packageMerges.isEmpty();
		case 21:
			// Because the default is null, the name counts as set whenever it is non-null.
			return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT
					.equals(name);
		case 22:
			return nestedPackages != null && !nestedPackages.isEmpty();
		case 23:
			return nestingPackage != null;
		case 24:
			return importedElements != null && !importedElements.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public int eBaseStructuralFeatureID(int derivedFeatureID, Class<?> baseClass) {
		// Maps this class's feature 16 (packageImports) to feature 6 of Namespace2, so code
		// written against Namespace2 reaches packageImports; any other ID asked about for
		// Namespace2 gives -1, meaning no match.
		if (baseClass == Namespace2.class) {
			switch (derivedFeatureID) {
			case 16:
				return 6;
			default:
				return -1;
			}
		}
		return super.eBaseStructuralFeatureID(derivedFeatureID, baseClass);
	}

	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		// Reverse of the mapping above: for example, eDerivedStructuralFeatureID(6,
		// Namespace2.class) returns 16, and other base classes fall through to the superclass.
		if (baseClass == Namespace2.class) {
			switch (baseFeatureID) {
			case 6:
				return 16;
			default:
				return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	@Override
	public String toString() {
		// A proxy prints only the inherited form; otherwise the attributes are appended, for
		// example " (displayContents: false, name: null)" for a new package.
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (displayContents: ");
		result.append(displayContents);
		result.append(", name: ");
		result.append(name);
		result.append(')');
		return result.toString();
	}

}
