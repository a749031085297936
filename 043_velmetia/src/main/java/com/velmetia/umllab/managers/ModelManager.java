package com.velmetia.umllab.managers;

import java.util.Collection;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.obf.repository.Repository;

/**
 * The model set of the plug-in with its resource set, package registry and the handlers that
 * insert model elements into diagrams.
 */
public interface ModelManager extends ModelSet {

	/**
	 * Converts model elements for insertion into the diagrams it handles.
	 */
	interface ModelHandler {
		boolean handles(DiagramGraph diagram);

		Object convert(EObject element);
	}

	Collection<ModelHandler> getModelHandlers();
	EPackage.Registry getPackageRegistry();
	ResourceSet getResourceSet();
	void setResourceSet(ResourceSet value);
	Repository getModelOf(EObject element);
	Resource createResource(URI uri);
	<E extends EObject> E resolve(E proxy);
	void unloadResource(Resource resource);
}
