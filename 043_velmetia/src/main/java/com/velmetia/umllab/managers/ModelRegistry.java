package com.velmetia.umllab.managers;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * The library of the models a model set knows, looked up by reference, URI, file or resource;
 * with <code>load</code> an unknown model is added.
 */
public interface ModelRegistry extends EObject {
	EList<ManagedModel> getModels();
	ModelSet getModelSet();
	void setModelSet(ModelSet value);
	ManagedModel getModel(ModelReference modelReference, boolean load);
	ManagedModel getModelForUri(URI uri, boolean load);
	ManagedModel getModelForFile(IFile file, boolean load);
	ManagedModel getModelForResource(Resource resource, boolean load);
	ResourceSet getResourceSet();
	EList<ManagedModel> getModelsOfKind(ModelType modelKind);
}
