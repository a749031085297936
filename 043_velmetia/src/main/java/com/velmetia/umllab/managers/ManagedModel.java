package com.velmetia.umllab.managers;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * A model known to a model registry: its identifying entry and history, the resource and file
 * it is stored in, and the references other models hold to it.
 */
public interface ManagedModel extends EObject {
	long getModificationStamp();
	ModelRegistry getOwner();
	void setOwner(ModelRegistry value);
	IContentDescription getContentDescription();
	EList<ModelReference> getChildren();
	ModelReference getEntry();
	Resource getResource();
	void setResource(Resource value);
	EList<ModelPackage> getReferences();
	String getDescription();
	void setDescription(String value);
	IFile getFile();
	void setFile(IFile value);
	ResourceSet getResourceSet();
	EObject getModel();
	void update();
	void unload();
	int getPosition(ModelReference child);
	int indexOfChild(ModelReference child);
	ModelReference getEntryAtPosition(ModelReference child);
}
