package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.diagrams.ClassDiagram;
import com.velmetia.diagrams.DiagramContainer;
import com.velmetia.diagrams.DiagramsPackage;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.common.util.CacheAdapter;
import org.eclipse.uml2.common.util.DerivedUnionEObjectEList;

/**
 * An implementation of the model object '<em><b>BorderDecorationContainer</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.velmetia.diagrams.impl.ClassDiagramImpl#getConnectionLabel <em>Connection Label</em>}</li>
 *   <li>{@link com.velmetia.diagrams.impl.ClassDiagramImpl#getItems <em>Items</em>}</li>
 * </ul>
 */
public class ClassDiagramImpl extends ClassifierNodeImpl implements ClassDiagram {
	protected ClassDiagramImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.BORDER_DECORATION_CONTAINER;
	}

	@Override
	public AssociationEnd getConnectionLabel() {
		AssociationEnd connectionLabel = basicGetConnectionLabel();
		return connectionLabel != null && connectionLabel.eIsProxy() ? (AssociationEnd)eResolveProxy((InternalEObject)connectionLabel) : connectionLabel;
	}

	public AssociationEnd basicGetConnectionLabel() {
		return null;
	}

	public boolean isSetConnectionLabel() {
		return false;
	}

	@Override
	public EList<DiagramContainer> getItems() {
		CacheAdapter cache = getCacheAdapter();
		if (cache != null) {
			Resource eResource = eResource();
			@SuppressWarnings("unchecked")
			EList<DiagramContainer> result = (EList<DiagramContainer>) cache.get(eResource, this, DiagramsPackage.Classifiers.BORDER_DECORATION_CONTAINER_ITEMS);
			if (result == null) {
				cache.put(eResource, this, DiagramsPackage.Classifiers.BORDER_DECORATION_CONTAINER_ITEMS, result = new DerivedUnionEObjectEList<DiagramContainer>(DiagramContainer.class, this, 17, null));
			}
			return result;
		}
		return new DerivedUnionEObjectEList<DiagramContainer>(DiagramContainer.class, this, 17, null);
	}

	public boolean isSetItems() {
		return false;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 16:
				return getConnectionLabel();
			case 17:
				return getItems();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 16:
				return isSetConnectionLabel();
			case 17:
				return isSetItems();
		}
		return super.eIsSet(featureID);
	}

} //ClassDiagramImpl
