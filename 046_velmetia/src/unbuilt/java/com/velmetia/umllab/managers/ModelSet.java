/*
 * Declares the EMF collection of ModelEntry objects for a Workspace, with access to a ResourceSet
 * and lookups that filter entries by ModelType or find one entry by descriptor, URI, workspace
 * file or Resource, each single lookup taking a boolean option.
 */
package com.velmetia.umllab.managers;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

public interface ModelSet extends EObject {
    EList<ModelEntry> getEntries();

    Workspace getWorkspace();

    void setWorkspace(Workspace workspace);

    ResourceSet getResourceSet();

    EList<ModelEntry> getEntriesByType(ModelType type);

    ModelEntry findEntry(ModelDescriptor other, boolean addChild);

    ModelEntry findEntryByUri(URI uri, boolean throwError);

    ModelEntry findEntryByFile(IFile file, boolean addIfAbsent);

    ModelEntry findEntryByResource(Resource resource, boolean addIfAbsent);
}
