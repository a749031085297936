package com.velmetia.codelayout.layoutstore.impl;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeLayout;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * Layout node of the code details tree: the contained children (feature 0) and the container
 * parent (feature 1), each the inverse of the other.
 */
public abstract class LayoutNodeImpl extends EObjectImpl implements CodeLayout {

	protected EList<CodeLayout> children;

	protected LayoutNodeImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return LayoutStorePackage.Literals.CODE_LAYOUT;
	}

	public EList<CodeLayout> getChildren() {
		if (children == null) {
			children = new EObjectContainmentWithInverseEList<CodeLayout>(CodeLayout.class, this, 0, 1);
		}
		return children;
	}

	public CodeLayout getParent() {
		if (eContainerFeatureID() != 1) return null;
		return (CodeLayout)eInternalContainer();
	}

	public NotificationChain basicSetParent(CodeLayout newParent, NotificationChain msgs) {
		msgs = eBasicSetContainer((InternalEObject)newParent, LayoutStorePackage.CODE_LAYOUT__PARENT, msgs);
		return msgs;
	}

	public void setParent(CodeLayout newParent) {
		if (newParent != eInternalContainer() || (eContainerFeatureID() != 1 && newParent != null)) {
			if (EcoreUtil.isAncestor(this, newParent))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newParent != null)
				msgs = ((InternalEObject)newParent).eInverseAdd(this, LayoutStorePackage.CODE_LAYOUT__CHILDREN, CodeLayout.class, msgs);
			msgs = basicSetParent(newParent, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.CODE_LAYOUT__PARENT, newParent, newParent));
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case LayoutStorePackage.CODE_LAYOUT__CHILDREN:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getChildren()).basicAdd(otherEnd, msgs);
			case LayoutStorePackage.CODE_LAYOUT__PARENT:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetParent((CodeLayout)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case LayoutStorePackage.CODE_LAYOUT__CHILDREN:
				return ((InternalEList<?>)getChildren()).basicRemove(otherEnd, msgs);
			case LayoutStorePackage.CODE_LAYOUT__PARENT:
				return basicSetParent(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case LayoutStorePackage.CODE_LAYOUT__PARENT:
				return eInternalContainer().eInverseRemove(this, LayoutStorePackage.CODE_LAYOUT__CHILDREN, CodeLayout.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case LayoutStorePackage.CODE_LAYOUT__CHILDREN:
				return getChildren();
			case LayoutStorePackage.CODE_LAYOUT__PARENT:
				return getParent();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case LayoutStorePackage.CODE_LAYOUT__CHILDREN:
				getChildren().clear();
				getChildren().addAll((Collection<? extends CodeLayout>)newValue);
				return;
			case LayoutStorePackage.CODE_LAYOUT__PARENT:
				setParent((CodeLayout)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case LayoutStorePackage.CODE_LAYOUT__CHILDREN:
				getChildren().clear();
				return;
			case LayoutStorePackage.CODE_LAYOUT__PARENT:
				setParent((CodeLayout)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case LayoutStorePackage.CODE_LAYOUT__CHILDREN:
				return children != null && !children.isEmpty();
			case LayoutStorePackage.CODE_LAYOUT__PARENT:
				return getParent() != null;
		}
		return super.eIsSet(featureID);
	}
}
