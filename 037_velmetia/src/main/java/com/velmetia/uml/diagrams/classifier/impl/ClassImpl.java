/*
 * Stores a class-like model element for EMF. It holds an owning package, abstract and static
 * flags, a presentation kind, and many lists of related elements, each known by an integer feature
 * ID from 17 to 35. Typed setters keep both ends of a two-way link in step by calling eInverseAdd
 * or eInverseRemove on the other object. They collect the resulting notifications into one
 * NotificationChain that is dispatched once. Reflective eGet, eSet, eUnset and eIsSet route each
 * ID to those accessors and pass any other ID to GroupBase. Two derived unions, features 17 and
 * 18, are rebuilt on each read from lists 22 and 23.
 */
package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.uml.diagrams.classifier.ClassifierPackage;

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
 * Features 17 to 35 are handled here, and every reflective method passes any other feature ID to
 * GroupBase through super. Each switch must therefore use the same IDs as the metadata in
 * ClassifierPackage.
 */
public class ClassImpl
extends com.velmetia.diagrams.impl.GroupBase
implements com.velmetia.uml.diagrams.classifier.Classifier2 {
	/**
	 * Protected, so only subclasses and code in this package can construct it; every list starts
	 * null and is created on first read.
	 */
	protected ClassImpl() {
		super();
	}

	/**
	 * EMF reads feature metadata from the EClass returned here. InterfaceImpl overrides this, so
	 * code must not assume this literal for every instance.
	 */
	@Override
	 protected EClass eStaticClass() {
		return ClassifierPackage.Literals.CLASSIFIER2;
	}
	
	/**
	 * Backs feature 19 and is created lazily; eIsSet treats both null and empty as unset.
	 */
	protected EList<com.velmetia.uml.diagrams.classifier.PackageImport> packageImports;
	@Override
	public EList<com.velmetia.uml.diagrams.classifier.PackageImport> getPackageImports() {
		if (packageImports == null) {
			// Adding an import also sets that element's feature 20 to point back here, and reads
			// resolve proxies.
			packageImports = new EObjectWithInverseResolvingEList<com.velmetia.uml.diagrams.classifier.PackageImport>(com.velmetia.uml.diagrams.classifier.PackageImport.class, this, 19, 20);
		}
		return packageImports;
	}
	/**
	 * Builds a fresh union list on every call rather than caching one. It reports as feature 17
	 * and draws from the features listed in SUPER_CLASSES_ESUPERSET_EDERIVED, which is currently
	 * only feature 22, the getAssociationEnds list.
	 */
	public EList<com.velmetia.diagrams.OperationNode> getOperationsIn() {
		return new DerivedUnionEObjectEList<com.velmetia.diagrams.OperationNode>(com.velmetia.diagrams.OperationNode.class, this, 17, SUPER_CLASSES_ESUPERSET_EDERIVED);
	}
	
	/**
	 * Source features of union 17. isSetChildren checks the same feature 22, so a source added
	 * here needs a matching check there.
	 */
	protected static final int[] SUPER_CLASSES_ESUPERSET_EDERIVED = {22};
	/**
	 * Same as getOperationsIn, but it reports as feature 18 and draws from feature 23, the
	 * getInheritedMembers list.
	 */
	public EList<com.velmetia.diagrams.OperationNode> getOperationsOut() {
		return new DerivedUnionEObjectEList<com.velmetia.diagrams.OperationNode>(com.velmetia.diagrams.OperationNode.class, this, 18, SUB_CLASSES_ESUPERSET_EDERIVED);
	}
	
	/**
	 * The source features of union 18. This pairs with the check on feature 23 in isSetDependents.
	 */
	protected static final int[] SUB_CLASSES_ESUPERSET_EDERIVED = {23};
	/**
	 * Feature 20, one end of a two-way link whose other end is the Package's feature 17. It may
	 * hold an unresolved proxy until getVisibility resolves it.
	 */
	protected com.velmetia.uml.diagrams.classifier.Package owningPackage;
	@Override
	public com.velmetia.uml.diagrams.classifier.Package getVisibility() {
		// Only a proxy is resolved. If resolution yields a different object, the field is replaced
		// and a RESOLVE notification carries old and new values. No inverse call is made here.
		if (owningPackage != null && owningPackage.eIsProxy()) {
			InternalEObject oldOwningPackage = (InternalEObject)owningPackage;
			owningPackage = (com.velmetia.uml.diagrams.classifier.Package)eResolveProxy(oldOwningPackage);
			if (owningPackage != oldOwningPackage) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 20, oldOwningPackage, owningPackage));
			}
		}
		return owningPackage;
	}
	
	/**
	 * Returns the raw field without resolving a proxy; eGet uses this when resolve is false.
	 */
	public com.velmetia.uml.diagrams.classifier.Package basicGetOwningPackage() {
		return owningPackage;
	}
	
	/**
	 * Stores the value and queues a SET on feature 20 without touching the other end, so callers
	 * must do the inverse add or remove themselves. When msgs is null, the new notification
	 * becomes the chain.
	 */
	public NotificationChain basicSetOwningPackage(com.velmetia.uml.diagrams.classifier.Package newOwningPackage, NotificationChain msgs) {
		com.velmetia.uml.diagrams.classifier.Package oldOwningPackage = owningPackage;
		owningPackage = newOwningPackage;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 20, oldOwningPackage, newOwningPackage);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}
	
	@Override
	public void setOwningPackage(com.velmetia.uml.diagrams.classifier.Package newOwningPackage) {
		// On a real change this detaches from the old package's feature 17, attaches to the new
		// one's, then stores the value, so both ends agree before the single dispatch. Example:
		// moving from P1 to P2 removes this from P1, adds it to P2, then queues SET with old P1
		// and new P2. Setting the same value only emits a SET whose old and new values are equal.
		if (newOwningPackage != owningPackage) {
			NotificationChain msgs = null;
			if (owningPackage != null)
				msgs = ((InternalEObject)owningPackage).eInverseRemove(this, 17, com.velmetia.uml.diagrams.classifier.Package.class, msgs);
			if (newOwningPackage != null)
				msgs = ((InternalEObject)newOwningPackage).eInverseAdd(this, 17, com.velmetia.uml.diagrams.classifier.Package.class, msgs);
			msgs = basicSetOwningPackage(newOwningPackage, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 20, newOwningPackage, newOwningPackage));
	}
	
	protected static final boolean ABSTRACT_EDEFAULT = false;
	/**
	 * Feature 21. eIsSet reports it set only when it differs from the false default, so an
	 * explicit false counts as unset.
	 */
	protected boolean abstractClass = ABSTRACT_EDEFAULT;
	@Override
	public boolean isAbstract() {
		return abstractClass;
	}
	
	/**
	 * Plain attribute with no other end. It notifies on every call, even when the value is
	 * unchanged.
	 */
	@Override
	public void setAbstractClass(boolean newAbstractClass) {
		boolean oldAbstractClass = abstractClass;
		abstractClass = newAbstractClass;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 21, oldAbstractClass, abstractClass));
	}
	
	/**
	 * Backs getAssociationEnds as feature 22 and is the only source of union 17.
	 */
	protected EList<com.velmetia.uml.diagrams.classifier.AssociationEndPair> superClasses;
	@Override
	public EList<com.velmetia.uml.diagrams.classifier.AssociationEndPair> getAssociationEnds() {
		if (superClasses == null) {
			// Each element added here is linked back through its own feature 25.
			superClasses = new EObjectWithInverseResolvingEList<com.velmetia.uml.diagrams.classifier.AssociationEndPair>(com.velmetia.uml.diagrams.classifier.AssociationEndPair.class, this, 22, 25);
		}
		return superClasses;
	}
	
	/**
	 * Backs getInheritedMembers as feature 23 and is the only source of union 18.
	 */
	protected EList<com.velmetia.uml.diagrams.classifier.AssociationEndPair> subClasses;
	@Override
	public EList<com.velmetia.uml.diagrams.classifier.AssociationEndPair> getInheritedMembers() {
		if (subClasses == null) {
			// Each element is linked back through its own feature 26.
			subClasses = new EObjectWithInverseResolvingEList<com.velmetia.uml.diagrams.classifier.AssociationEndPair>(com.velmetia.uml.diagrams.classifier.AssociationEndPair.class, this, 23, 26);
		}
		return subClasses;
	}
	
	/**
	 * Containment list for feature 24. Adding an element makes this object its container, taking
	 * it out of any earlier container, and sets the element's feature 23.
	 */
	protected EList<com.velmetia.uml.diagrams.classifier.Property2> attributes;
	@Override
	public EList<com.velmetia.uml.diagrams.classifier.Property2> getOwnedAttributes() {
		if (attributes == null) {
			attributes = new EObjectContainmentWithInverseEList<com.velmetia.uml.diagrams.classifier.Property2>(com.velmetia.uml.diagrams.classifier.Property2.class, this, 24, 23);
		}
		return attributes;
	}
	
	/**
	 * Containment list for feature 25; each element records this object as its container through
	 * its feature 15.
	 */
	protected EList<com.velmetia.uml.diagrams.classifier.Operation2> operations;
	@Override
	public EList<com.velmetia.uml.diagrams.classifier.Operation2> getOwnedOperations() {
		if (operations == null) {
			operations = new EObjectContainmentWithInverseEList<com.velmetia.uml.diagrams.classifier.Operation2>(com.velmetia.uml.diagrams.classifier.Operation2.class, this, 25, 15);
		}
		return operations;
	}
	
	/**
	 * Non-containment list for feature 26, linked back through each element's feature 15, with
	 * proxies resolved on read.
	 */
	protected EList<com.velmetia.uml.diagrams.classifier.TemplateBinding2> templateSignatures;
	@Override
	public EList<com.velmetia.uml.diagrams.classifier.TemplateBinding2> getTemplateBindingsList() {
		if (templateSignatures == null) {
			templateSignatures = new EObjectWithInverseResolvingEList<com.velmetia.uml.diagrams.classifier.TemplateBinding2>(com.velmetia.uml.diagrams.classifier.TemplateBinding2.class, this, 26, 15);
		}
		return templateSignatures;
	}
	
	/**
	 * Feature 27, linked back through each element's feature 12.
	 */
	protected EList<com.velmetia.uml.diagrams.classifier.TemplateBinding2> templateBindings;
	@Override
	public EList<com.velmetia.uml.diagrams.classifier.TemplateBinding2> getTemplateBindings() {
		if (templateBindings == null) {
			templateBindings = new EObjectWithInverseResolvingEList<com.velmetia.uml.diagrams.classifier.TemplateBinding2>(com.velmetia.uml.diagrams.classifier.TemplateBinding2.class, this, 27, 12);
		}
		return templateBindings;
	}
	
	/**
	 * Feature 28, returned by getOwningPackage with no proxy resolution; setTemplateParameter
	 * keeps both ends in step.
	 */
	protected com.velmetia.uml.diagrams.classifier.ParameterableElement templateParameter;
	@Override
	public com.velmetia.uml.diagrams.classifier.ParameterableElement getOwningPackage() {
		return templateParameter;
	}
	
	/**
	 * Works like basicSetOwningPackage: it changes only this end and queues a SET on feature 28.
	 */
	public NotificationChain basicSetTemplateParameter(com.velmetia.uml.diagrams.classifier.ParameterableElement newTemplateParameter, NotificationChain msgs) {
		com.velmetia.uml.diagrams.classifier.ParameterableElement oldTemplateParameter = templateParameter;
		templateParameter = newTemplateParameter;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 28, oldTemplateParameter, newTemplateParameter);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}
	
	@Override
	public void setTemplateParameter(com.velmetia.uml.diagrams.classifier.ParameterableElement newTemplateParameter) {
		// Same protocol as setOwningPackage, but it uses the other object's feature 6. A
		// same-value call only emits a SET with equal old and new values.
		if (newTemplateParameter != templateParameter) {
			NotificationChain msgs = null;
			if (templateParameter != null)
				msgs = ((InternalEObject)templateParameter).eInverseRemove(this, 6, com.velmetia.uml.diagrams.classifier.ParameterableElement.class, msgs);
			if (newTemplateParameter != null)
				msgs = ((InternalEObject)newTemplateParameter).eInverseAdd(this, 6, com.velmetia.uml.diagrams.classifier.ParameterableElement.class, msgs);
			msgs = basicSetTemplateParameter(newTemplateParameter, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 28, newTemplateParameter, newTemplateParameter));
	}
	
	@Override
	public com.velmetia.uml.diagrams.classifier.Classifier2 getNamespaceOwner() {
		// Returns the container only when this object is held through feature 29. If it sits in
		// another containment feature, the result is null even though eInternalContainer is
		// non-null.
		if (eContainerFeatureID() != 29) return null;
		return (com.velmetia.uml.diagrams.classifier.Classifier2)eInternalContainer();
	}
	
	public NotificationChain basicSetNestingClass(com.velmetia.uml.diagrams.classifier.Classifier2 newNestingClass, NotificationChain msgs) {
		// Updates the container and its feature ID through EMF's container bookkeeping. There is
		// no inverse call, so the caller must update the new container's feature 30 list.
		return eBasicSetContainer((InternalEObject)newNestingClass, 29, msgs);
	}
	
	@Override
	public void setNestingClass(com.velmetia.uml.diagrams.classifier.Classifier2 newNestingClass) {
		// Acts when the container object changes, or when the same object would now hold this
		// through feature 29 instead of another feature. Passing null with no container falls to
		// the notification branch.
		if (newNestingClass != eInternalContainer() || (eContainerFeatureID() != 29 && newNestingClass != null)) {
			// Rejects a new container that is this object or lies inside it, since storing it
			// would form a containment cycle.
			if (EcoreUtil.isAncestor(this, newNestingClass))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			// Leaving the old container first lets it drop this from whichever feature held it,
			// via eBasicRemoveFromContainerFeature.
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			// The new container adds this to its feature 30 list before the container field here
			// is switched.
			if (newNestingClass != null)
				msgs = ((InternalEObject)newNestingClass).eInverseAdd(this, 30, com.velmetia.uml.diagrams.classifier.Classifier2.class, msgs);
			msgs = basicSetNestingClass(newNestingClass, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 29, newNestingClass, newNestingClass));
	}
	
	/**
	 * Feature 30 holds contained Classifier2 objects. Each element's feature 29 points back here,
	 * and that pairing is what setNestingClass and getNamespaceOwner rely on.
	 */
	protected EList<com.velmetia.uml.diagrams.classifier.Classifier2> nestedClassifiers;
	@Override
	public EList<com.velmetia.uml.diagrams.classifier.Classifier2> getAllParents() {
		if (nestedClassifiers == null) {
			nestedClassifiers = new EObjectContainmentWithInverseEList<com.velmetia.uml.diagrams.classifier.Classifier2>(com.velmetia.uml.diagrams.classifier.Classifier2.class, this, 30, 29);
		}
		return nestedClassifiers;
	}
	
	/**
	 * Feature 31, linked back through each element's feature 22.
	 */
	protected EList<com.velmetia.uml.diagrams.classifier.Generalization2> interfaceRealizations;
	@Override
	public EList<com.velmetia.uml.diagrams.classifier.Generalization2> getUsages() {
		if (interfaceRealizations == null) {
			interfaceRealizations = new EObjectWithInverseResolvingEList<com.velmetia.uml.diagrams.classifier.Generalization2>(com.velmetia.uml.diagrams.classifier.Generalization2.class, this, 31, 22);
		}
		return interfaceRealizations;
	}
	
	/**
	 * Feature 32, linked back through each element's feature 21.
	 */
	protected EList<com.velmetia.uml.diagrams.classifier.Dependency> generalizations;
	@Override
	public EList<com.velmetia.uml.diagrams.classifier.Dependency> getGeneralizations() {
		if (generalizations == null) {
			generalizations = new EObjectWithInverseResolvingEList<com.velmetia.uml.diagrams.classifier.Dependency>(com.velmetia.uml.diagrams.classifier.Dependency.class, this, 32, 21);
		}
		return generalizations;
	}
	
	/**
	 * Feature 33, linked back through each element's feature 20.
	 */
	protected EList<com.velmetia.uml.diagrams.classifier.Dependency> powertypeExtents;
	@Override
	public EList<com.velmetia.uml.diagrams.classifier.Dependency> getRedefinedClassifiers() {
		if (powertypeExtents == null) {
			powertypeExtents = new EObjectWithInverseResolvingEList<com.velmetia.uml.diagrams.classifier.Dependency>(com.velmetia.uml.diagrams.classifier.Dependency.class, this, 33, 20);
		}
		return powertypeExtents;
	}
	
	protected static final com.velmetia.uml.diagrams.classifier.ConnectorKind PRESENTATION_STYLE_EDEFAULT = com.velmetia.uml.diagrams.classifier.ConnectorKind.CONNECTION;
	/**
	 * Feature 34. setPresentationStyle maps null to the default, so the field is never null and
	 * eIsSet compares it to the default by identity.
	 */
	protected com.velmetia.uml.diagrams.classifier.ConnectorKind presentationStyle = PRESENTATION_STYLE_EDEFAULT;
	@Override
	public com.velmetia.uml.diagrams.classifier.ConnectorKind getKind() {
		return presentationStyle;
	}
	
	@Override
	public void setPresentationStyle(com.velmetia.uml.diagrams.classifier.ConnectorKind newPresentationStyle) {
		com.velmetia.uml.diagrams.classifier.ConnectorKind oldPresentationStyle = presentationStyle;
		// A null argument stores the default, and the notification reports the stored value rather
		// than the argument.
		presentationStyle = newPresentationStyle == null ? PRESENTATION_STYLE_EDEFAULT : newPresentationStyle;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 34, oldPresentationStyle, presentationStyle));
	}
	
	protected static final boolean STATIC_CLASS_EDEFAULT = false;
	/**
	 * Feature 35, read through isLeaf, with the same false default and eIsSet rule as
	 * abstractClass.
	 */
	protected boolean staticClass = STATIC_CLASS_EDEFAULT;
	@Override
	public boolean isLeaf() {
		return staticClass;
	}
	
	@Override
	public void setStaticClass(boolean newStaticClass) {
		// Notifies on every call, even when the value is unchanged.
		boolean oldStaticClass = staticClass;
		staticClass = newStaticClass;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 35, oldStaticClass, staticClass));
	}
	
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		// The other end of a two-way link calls this to attach this side without a call back. List
		// features use basicAdd, which skips the inverse step. Single-valued features first detach
		// any old partner, which would otherwise still point here.
		switch (featureID) {
			case 19:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getPackageImports()).basicAdd(otherEnd, msgs);
			case 20:
				// The previous package drops this object from its feature 17 before the new one is
				// stored.
				if (owningPackage != null)
					msgs = ((InternalEObject)owningPackage).eInverseRemove(this, 17, com.velmetia.uml.diagrams.classifier.Package.class, msgs);
				return basicSetOwningPackage((com.velmetia.uml.diagrams.classifier.Package)otherEnd, msgs);
			case 22:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getAssociationEnds()).basicAdd(otherEnd, msgs);
			case 23:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getInheritedMembers()).basicAdd(otherEnd, msgs);
			case 24:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getOwnedAttributes()).basicAdd(otherEnd, msgs);
			case 25:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getOwnedOperations()).basicAdd(otherEnd, msgs);
			case 26:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getTemplateBindingsList()).basicAdd(otherEnd, msgs);
			case 27:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getTemplateBindings()).basicAdd(otherEnd, msgs);
			case 28:
				// The old value is detached with EMF's EOPPOSITE_FEATURE_BASE encoding for this
				// feature and no class, then the new one is stored.
				if (templateParameter != null)
					msgs = ((InternalEObject)templateParameter).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 28, null, msgs);
				return basicSetTemplateParameter((com.velmetia.uml.diagrams.classifier.ParameterableElement)otherEnd, msgs);
			case 29:
				// Joining a new container means leaving the current one first; otherwise this
				// object would be listed in two containers.
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetNestingClass((com.velmetia.uml.diagrams.classifier.Classifier2)otherEnd, msgs);
			case 30:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getAllParents()).basicAdd(otherEnd, msgs);
			case 31:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getUsages()).basicAdd(otherEnd, msgs);
			case 32:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getGeneralizations()).basicAdd(otherEnd, msgs);
			case 33:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getRedefinedClassifiers()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}
	
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		// Counterpart of eInverseAdd: it changes only this end and never calls the other object.
		// Single-valued features become null, lists drop otherEnd with basicRemove, and unmatched
		// IDs go to GroupBase.
		switch (featureID) {
			case 19:
				return ((InternalEList<?>)getPackageImports()).basicRemove(otherEnd, msgs);
			case 20:
				return basicSetOwningPackage(null, msgs);
			case 22:
				return ((InternalEList<?>)getAssociationEnds()).basicRemove(otherEnd, msgs);
			case 23:
				return ((InternalEList<?>)getInheritedMembers()).basicRemove(otherEnd, msgs);
			case 24:
				return ((InternalEList<?>)getOwnedAttributes()).basicRemove(otherEnd, msgs);
			case 25:
				return ((InternalEList<?>)getOwnedOperations()).basicRemove(otherEnd, msgs);
			case 26:
				return ((InternalEList<?>)getTemplateBindingsList()).basicRemove(otherEnd, msgs);
			case 27:
				return ((InternalEList<?>)getTemplateBindings()).basicRemove(otherEnd, msgs);
			case 28:
				return basicSetTemplateParameter(null, msgs);
			case 29:
				return basicSetNestingClass(null, msgs);
			case 30:
				return ((InternalEList<?>)getAllParents()).basicRemove(otherEnd, msgs);
			case 31:
				return ((InternalEList<?>)getUsages()).basicRemove(otherEnd, msgs);
			case 32:
				return ((InternalEList<?>)getGeneralizations()).basicRemove(otherEnd, msgs);
			case 33:
				return ((InternalEList<?>)getRedefinedClassifiers()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}
	
	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		// When this object is held through feature 29, the container is asked to drop it from its
		// feature 30 list; other container features are left to GroupBase.
		switch (eContainerFeatureID()) {
			case 29:
				return eInternalContainer().eInverseRemove(this, 30, com.velmetia.uml.diagrams.classifier.Classifier2.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}
	
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		// Reflective read, with boolean flags autoboxed. Only feature 20 honours resolve. Reading
		// a list feature creates its empty list, yet eIsSet still reports false afterwards because
		// empty counts as unset.
		switch (featureID) {
			case 19:
				return getPackageImports();
			case 20:
				if (resolve) return getVisibility();
				return basicGetOwningPackage();
			case 21:
				return isAbstract();
			case 22:
				return getAssociationEnds();
			case 23:
				return getInheritedMembers();
			case 24:
				return getOwnedAttributes();
			case 25:
				return getOwnedOperations();
			case 26:
				return getTemplateBindingsList();
			case 27:
				return getTemplateBindings();
			case 28:
				return getOwningPackage();
			case 29:
				return getNamespaceOwner();
			case 30:
				return getAllParents();
			case 31:
				return getUsages();
			case 32:
				return getGeneralizations();
			case 33:
				return getRedefinedClassifiers();
			case 34:
				return getKind();
			case 35:
				return isLeaf();
		}
		return super.eGet(featureID, resolve, coreType);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		// Reflective write. List features are replaced by clear then addAll, so each removed and
		// added element gets its inverse update. Example: setting feature 22 to [A, B] while it
		// holds [C] detaches C, then attaches A and B. newValue must be a Collection for list
		// features and a Boolean for 21 and 35, or the cast throws.
		switch (featureID) {
			case 19:
				getPackageImports().clear();
				getPackageImports().addAll((Collection<? extends com.velmetia.uml.diagrams.classifier.PackageImport>)newValue);
				return;
			case 20:
				setOwningPackage((com.velmetia.uml.diagrams.classifier.Package)newValue);
				return;
			case 21:
				setAbstractClass((Boolean)newValue);
				return;
			case 22:
				getAssociationEnds().clear();
				getAssociationEnds().addAll((Collection<? extends com.velmetia.uml.diagrams.classifier.AssociationEndPair>)newValue);
				return;
			case 23:
				getInheritedMembers().clear();
				getInheritedMembers().addAll((Collection<? extends com.velmetia.uml.diagrams.classifier.AssociationEndPair>)newValue);
				return;
			case 24:
				getOwnedAttributes().clear();
				getOwnedAttributes().addAll((Collection<? extends com.velmetia.uml.diagrams.classifier.Property2>)newValue);
				return;
			case 25:
				getOwnedOperations().clear();
				getOwnedOperations().addAll((Collection<? extends com.velmetia.uml.diagrams.classifier.Operation2>)newValue);
				return;
			case 26:
				getTemplateBindingsList().clear();
				getTemplateBindingsList().addAll((Collection<? extends com.velmetia.uml.diagrams.classifier.TemplateBinding2>)newValue);
				return;
			case 27:
				getTemplateBindings().clear();
				getTemplateBindings().addAll((Collection<? extends com.velmetia.uml.diagrams.classifier.TemplateBinding2>)newValue);
				return;
			case 28:
				setTemplateParameter((com.velmetia.uml.diagrams.classifier.ParameterableElement)newValue);
				return;
			case 29:
				setNestingClass((com.velmetia.uml.diagrams.classifier.Classifier2)newValue);
				return;
			case 30:
				getAllParents().clear();
				getAllParents().addAll((Collection<? extends com.velmetia.uml.diagrams.classifier.Classifier2>)newValue);
				return;
			case 31:
				getUsages().clear();
				getUsages().addAll((Collection<? extends com.velmetia.uml.diagrams.classifier.Generalization2>)newValue);
				return;
			case 32:
				getGeneralizations().clear();
				getGeneralizations().addAll((Collection<? extends com.velmetia.uml.diagrams.classifier.Dependency>)newValue);
				return;
			case 33:
				getRedefinedClassifiers().clear();
				getRedefinedClassifiers().addAll((Collection<? extends com.velmetia.uml.diagrams.classifier.Dependency>)newValue);
				return;
			case 34:
				setPresentationStyle((com.velmetia.uml.diagrams.classifier.ConnectorKind)newValue);
				return;
			case 35:
				setStaticClass((Boolean)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}
	
	@Override
	public void eUnset(int featureID) {
		// Restores defaults. Lists are cleared and references are set to null through their
		// setters, so other ends are detached; flags and presentationStyle get their EDEFAULT
		// constants.
		switch (featureID) {
			case 19:
				getPackageImports().clear();
				return;
			case 20:
				setOwningPackage((com.velmetia.uml.diagrams.classifier.Package)null);
				return;
			case 21:
				setAbstractClass(ABSTRACT_EDEFAULT);
				return;
			case 22:
				getAssociationEnds().clear();
				return;
			case 23:
				getInheritedMembers().clear();
				return;
			case 24:
				getOwnedAttributes().clear();
				return;
			case 25:
				getOwnedOperations().clear();
				return;
			case 26:
				getTemplateBindingsList().clear();
				return;
			case 27:
				getTemplateBindings().clear();
				return;
			case 28:
				setTemplateParameter((com.velmetia.uml.diagrams.classifier.ParameterableElement)null);
				return;
			case 29:
				setNestingClass((com.velmetia.uml.diagrams.classifier.Classifier2)null);
				return;
			case 30:
				getAllParents().clear();
				return;
			case 31:
				getUsages().clear();
				return;
			case 32:
				getGeneralizations().clear();
				return;
			case 33:
				getRedefinedClassifiers().clear();
				return;
			case 34:
				setPresentationStyle(PRESENTATION_STYLE_EDEFAULT);
				return;
			case 35:
				setStaticClass(STATIC_CLASS_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}
	
	@Override
	public boolean eIsSet(int featureID) {
		// Lists count as set only when created and non-empty, references only when non-null, and
		// attributes only when they differ from their defaults. Features 17 and 18 defer to the
		// derived-union checks at the end of the class.
		switch (featureID) {
			case 17:
				return isSetChildren();
			case 18:
				return isSetDependents();
			case 19:
				return packageImports != null && !packageImports.isEmpty();
			case 20:
				return owningPackage != null;
			case 21:
				return abstractClass != ABSTRACT_EDEFAULT;
			case 22:
				return superClasses != null && !superClasses.isEmpty();
			case 23:
				return subClasses != null && !subClasses.isEmpty();
			case 24:
				return attributes != null && !attributes.isEmpty();
			case 25:
				return operations != null && !operations.isEmpty();
			case 26:
				return templateSignatures != null && !templateSignatures.isEmpty();
			case 27:
				return templateBindings != null && !templateBindings.isEmpty();
			case 28:
				return templateParameter != null;
			case 29:
				// Goes through getNamespaceOwner, so a container reached through some other
				// feature does not count.
				return getNamespaceOwner() != null;
			case 30:
				return nestedClassifiers != null && !nestedClassifiers.isEmpty();
			case 31:
				return interfaceRealizations != null && !interfaceRealizations.isEmpty();
			case 32:
				return generalizations != null && !generalizations.isEmpty();
			case 33:
				return powertypeExtents != null && !powertypeExtents.isEmpty();
			case 34:
				return presentationStyle != PRESENTATION_STYLE_EDEFAULT;
			case 35:
				return staticClass != STATIC_CLASS_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}
	
	@Override
	public int eBaseStructuralFeatureID(int derivedFeatureID, Class<?> baseClass) {
		// Maps feature 19 here to feature 6 of Namespace2, so reflective access through that type
		// reaches getPackageImports. Any other ID asked for Namespace2 yields -1, meaning no
		// match.
		if (baseClass == com.velmetia.uml.diagrams.classifier.Namespace2.class) {
			switch (derivedFeatureID) {
				case 19: return 6;
				default: return -1;
			}
		}
		return super.eBaseStructuralFeatureID(derivedFeatureID, baseClass);
	}
	
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		// Inverse of eBaseStructuralFeatureID: Namespace2 feature 6 maps back to 19, and the two
		// switches must stay symmetric.
		if (baseClass == com.velmetia.uml.diagrams.classifier.Namespace2.class) {
			switch (baseFeatureID) {
				case 6: return 19;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
	
	@Override
	public String toString() {
		// A proxy prints only the inherited form. Otherwise the three attribute values are
		// appended in parentheses after it.
		if (eIsProxy()) return super.toString();
		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (abstractClass: ");
		result.append(abstractClass);
		result.append(", presentationStyle: ");
		result.append(presentationStyle);
		result.append(", staticClass: ");
		result.append(staticClass);
		result.append(')');
		return result.toString();
	}
	 
	@Override
	public boolean isSetChildren() {
		// Union 17 counts as set when the inherited check says so or feature 22 is non-empty.
		// Example: an empty getAssociationEnds list plus an unset inherited union gives false.
		if (!super.isSetChildren() && !eIsSet(22)) {
			return false;
		}
		return true;
	}
	
	/**
	 * With one element in getInheritedMembers this returns true whatever the inherited check
	 * reports.
	 */
	@Override
	public boolean isSetDependents() {
		// Mirrors isSetChildren, with feature 23 as the extra source.
		if (!super.isSetDependents() && !eIsSet(23)) {
			return false;
		}
		return true;
	}
	
} //ClassImpl
