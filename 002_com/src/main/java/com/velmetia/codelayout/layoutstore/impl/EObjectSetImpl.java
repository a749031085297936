package com.velmetia.codelayout.layoutstore.impl;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ElementContainer;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import java.util.Collection;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;

/**
 * A set of model objects kept as one value.
 */
public class EObjectSetImpl extends EObjectImpl implements ElementContainer {

	protected EObjectSetImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return LayoutStorePackage.Literals.REGION;
	}

	protected EList<EObject> objects;

	public EList<EObject> getObjects() {
		if (objects == null) {
			objects = new EObjectResolvingEList<EObject>(EObject.class, this, 0);
		}
		return objects;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case LayoutStorePackage.REGION__OBJECTS:
				return getObjects();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case LayoutStorePackage.REGION__OBJECTS:
				getObjects().clear();
				getObjects().addAll((Collection<? extends EObject>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case LayoutStorePackage.REGION__OBJECTS:
				getObjects().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case LayoutStorePackage.REGION__OBJECTS:
				return objects != null && !objects.isEmpty();
		}
		return super.eIsSet(featureID);
	}
}
