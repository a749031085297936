package com.velmetia.obf.umlutil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * The references to a model element from the resource set that holds it (or, outside any resource,
 * from the tree it stands in), grouped by the feature that refers to it.
 */
public final class ReferenceFinder {

	private final Collection<EStructuralFeature.Setting> settings;

	private ReferenceFinder(Collection<EStructuralFeature.Setting> settings) {
		this.settings = settings;
	}

	public static ReferenceFinder find(EObject element) {
		Notifier scope = element.eResource() == null ? EcoreUtil.getRootContainer(element)
				: element.eResource().getResourceSet() == null ? element.eResource() : element.eResource().getResourceSet();
		return new ReferenceFinder(EcoreUtil.UsageCrossReferencer.find(element, java.util.Collections.singleton(scope)));
	}

	/**
	 * The elements that refer to the element through the feature, in the order found.
	 */
	public List<EObject> referencesTo(EStructuralFeature feature) {
		List<EObject> result = new ArrayList<EObject>();
		for (EStructuralFeature.Setting setting : settings) {
			if (setting.getEStructuralFeature() == feature && !result.contains(setting.getEObject())) {
				result.add(setting.getEObject());
			}
		}
		return result;
	}
}
