/*
 * Adds two read-only derived-union lists of OperationNode, feature IDs 17 and 18, to a
 * NamedElement3 subclass. Each getter looks up a list stored in the CacheAdapter under the
 * resource, this object and the feature, and builds one only when none is stored. When an adapter
 * exists, repeated calls therefore return the same list instance.
 */
package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.OperationContainer;
import com.velmetia.diagrams.OperationNode;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.common.util.CacheAdapter;
import org.eclipse.uml2.common.util.DerivedUnionEObjectEList;

public abstract class GroupBase extends NamedElement3 implements OperationContainer {
	protected GroupBase() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.STRUCTURAL_NODE_VISUAL;
	}

	@Override
	public EList<OperationNode> getOperationsIn() {
		CacheAdapter cache = getCacheAdapter();
		if (cache != null) {
			Resource eResource = eResource();
			@SuppressWarnings("unchecked")
			EList<OperationNode> result = (EList<OperationNode>) cache.get(eResource, this, DiagramsPackage.Classifiers.STRUCTURAL_NODE_VISUAL_CONNECTIONS_IN);
			// First access for this object and resource: the list is created and stored in one
			// step, so later calls find it.
			if (result == null) {
				cache.put(eResource, this, DiagramsPackage.Classifiers.STRUCTURAL_NODE_VISUAL_CONNECTIONS_IN, result = new DerivedUnionEObjectEList<OperationNode>(OperationNode.class, this, 17, null));
			}
			return result;
		}
		// Without a cache adapter every call returns a new list instance.
		return new DerivedUnionEObjectEList<OperationNode>(OperationNode.class, this, 17, null);
	}

	@Override
	public EList<OperationNode> getOperationsOut() {
		CacheAdapter cache = getCacheAdapter();
		if (cache != null) {
			Resource eResource = eResource();
			@SuppressWarnings("unchecked")
			EList<OperationNode> result = (EList<OperationNode>) cache.get(eResource, this, DiagramsPackage.Classifiers.STRUCTURAL_NODE_VISUAL_CONNECTIONS_OUT);
			if (result == null) {
				cache.put(eResource, this, DiagramsPackage.Classifiers.STRUCTURAL_NODE_VISUAL_CONNECTIONS_OUT, result = new DerivedUnionEObjectEList<OperationNode>(OperationNode.class, this, 18, null));
			}
			return result;
		}
		return new DerivedUnionEObjectEList<OperationNode>(OperationNode.class, this, 18, null);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 17:
				return getOperationsIn();
			case 18:
				return getOperationsOut();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public boolean eIsSet(int featureID) {
		// These features count as set only when isSetChildren or isSetDependents says so; both
		// return false here, and subclasses can override them.
		switch (featureID) {
			case 17:
				return isSetChildren();
			case 18:
				return isSetDependents();
		}
		return super.eIsSet(featureID);
	}

	public boolean isSetChildren() {
		return false;
	}

	public boolean isSetDependents() {
		return false;
	}
}
