package com.velmetia.codelayout.layoutstore.impl;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeNode;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ListLayout;
import java.util.Collection;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * The values one template run kept, in order; isList tells whether they came from a loop.
 */
public class LayoutInformationImpl extends AbstractLayoutStoreRef implements ListLayout {

	protected LayoutInformationImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return LayoutStorePackage.Literals.BLOCK;
	}

	protected EList<CodeNode> items;

	public EList<CodeNode> getItems() {
		if (items == null) {
			items = new EObjectContainmentEList<CodeNode>(CodeNode.class, this, 1);
		}
		return items;
	}

	protected static final boolean ENABLED_EDEFAULT = false;

	protected boolean enabled = ENABLED_EDEFAULT;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean newEnabled) {
		boolean oldEnabled = enabled;
		enabled = newEnabled;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.BLOCK__ENABLED, oldEnabled, enabled));
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case LayoutStorePackage.BLOCK__REGIONS:
				return ((InternalEList<?>)getItems()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case LayoutStorePackage.BLOCK__REGIONS:
				return getItems();
			case LayoutStorePackage.BLOCK__ENABLED:
				return isEnabled();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case LayoutStorePackage.BLOCK__REGIONS:
				getItems().clear();
				getItems().addAll((Collection<? extends CodeNode>)newValue);
				return;
			case LayoutStorePackage.BLOCK__ENABLED:
				setEnabled((Boolean)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case LayoutStorePackage.BLOCK__REGIONS:
				getItems().clear();
				return;
			case LayoutStorePackage.BLOCK__ENABLED:
				setEnabled(ENABLED_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case LayoutStorePackage.BLOCK__REGIONS:
				return items != null && !items.isEmpty();
			case LayoutStorePackage.BLOCK__ENABLED:
				return enabled != ENABLED_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}
}
