package com.velmetia.codelayout.layoutstore.impl;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ListLayout;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.NodeRef;
import java.util.Collection;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * The code details kept for one model element: the layout information of each template that produced text for it.
 */
public class LayoutElementImpl extends EObjectImpl implements NodeRef {

	protected LayoutElementImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return LayoutStorePackage.Literals.FRAME;
	}

	protected EObject target;

	public EObject getTarget() {
		if (target != null && target.eIsProxy()) {
			InternalEObject oldTarget = (InternalEObject)target;
			target = eResolveProxy(oldTarget);
			if (target != oldTarget) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, LayoutStorePackage.FRAME__TARGET, oldTarget, target));
			}
		}
		return target;
	}

	public EObject basicGetTarget() {
		return target;
	}

	public void setTarget(EObject newTarget) {
		EObject oldTarget = target;
		target = newTarget;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.FRAME__TARGET, oldTarget, target));
	}

	protected EList<ListLayout> sections;

	public EList<ListLayout> getSections() {
		if (sections == null) {
			sections = new EObjectContainmentEList<ListLayout>(ListLayout.class, this, 1);
		}
		return sections;
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case LayoutStorePackage.FRAME__SECTIONS:
				return ((InternalEList<?>)getSections()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case LayoutStorePackage.FRAME__TARGET:
				if (resolve) return getTarget();
				return basicGetTarget();
			case LayoutStorePackage.FRAME__SECTIONS:
				return getSections();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case LayoutStorePackage.FRAME__TARGET:
				setTarget((EObject)newValue);
				return;
			case LayoutStorePackage.FRAME__SECTIONS:
				getSections().clear();
				getSections().addAll((Collection<? extends ListLayout>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case LayoutStorePackage.FRAME__TARGET:
				setTarget((EObject)null);
				return;
			case LayoutStorePackage.FRAME__SECTIONS:
				getSections().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case LayoutStorePackage.FRAME__TARGET:
				return target != null;
			case LayoutStorePackage.FRAME__SECTIONS:
				return sections != null && !sections.isEmpty();
		}
		return super.eIsSet(featureID);
	}
}
