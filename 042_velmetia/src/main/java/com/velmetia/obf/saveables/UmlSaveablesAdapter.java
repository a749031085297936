/*
 * Limits saveables to UML model and diagram resources. An adapter already attached under the
 * listener key is reused if it is a Saveable. Otherwise, only resources in a set that
 * ResourceUtils recognises as UML or diagram resources get one from the base class.
 */
package com.velmetia.obf.saveables;

import com.velmetia.obf.editor.ResourceSaveable;

import com.velmetia.obf.problem.ResourceUtils;

import java.io.IOException;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.ui.Saveable;

public class UmlSaveablesAdapter	extends ResourceSetSaveablesAdapter {

	public UmlSaveablesAdapter(ResourceSaveable.SaveablesLifecycleListener key, ResourceSet rs) {
		super(key, rs);
	}

	@Override
	protected Saveable getSaveable(Resource resource) {
		final Adapter existing = EcoreUtil.getExistingAdapter(
			resource, listener);

		if (existing != null) {
			return existing instanceof Saveable ? (Saveable)existing : null;
		}

		if (resource.getResourceSet() != null) {			
			try {
				if (ResourceUtils.isUmlResource(resource)
					|| ResourceUtils.isDiagramResource(resource)) {					
					return super.getSaveable(resource);
				}
			} catch (IOException e) {
				// A resource whose type check fails with IOException gets no saveable.
				return null;
			}
		}
		return null;
	}
}
