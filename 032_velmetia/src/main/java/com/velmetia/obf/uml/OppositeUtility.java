package com.velmetia.obf.uml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.uml2.common.util.CacheAdapter;

/**
 * Navigates references of a model element backwards: which objects refer to it.
 */
public final class OppositeUtility {

	private final EObject element;

	private OppositeUtility(EObject element) {
		this.element = element;
	}

	public static OppositeUtility of(EObject element) {
		return new OppositeUtility(element);
	}

	/**
	 * The objects that hold the element in the given feature, in the order the cross referencer
	 * knows them.
	 */
	public Collection<EObject> getInverseReferences(EStructuralFeature feature) {
		List<EObject> result = new ArrayList<EObject>();
		for (EStructuralFeature.Setting setting : CacheAdapter.getInstance().getInverseReferences(element)) {
			if (setting.getEStructuralFeature() == feature && !result.contains(setting.getEObject())) {
				result.add(setting.getEObject());
			}
		}
		return result;
	}
}
