/*
 * Declares an EMF entry for one model, exposing its root object, EMF Resource and ResourceSet,
 * workspace IFile, time stamp, content description, description text and ModelSet. It lists
 * ModelDescriptor children, searchable through indexOf, lastIndexOf and getChild, names a parent
 * descriptor, lists ModelNode references, and declares save and unload.
 */
package com.velmetia.umllab.managers;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

public interface ModelEntry extends EObject {
    EObject getRootObject();

    void unload();

    void save();

    int indexOf(ModelDescriptor other);

    int lastIndexOf(ModelDescriptor other);

    ModelDescriptor getChild(ModelDescriptor descriptor);

    long getTimeStamp();

    ModelSet getModelSet();

    void setModelSet(ModelSet value);

    IContentDescription getContentDescription();

    EList<ModelDescriptor> getChildren();

    ModelDescriptor getParentEntry();

    Resource getResource();

    void setResource(Resource value);

    EList<ModelNode> getReferences();

    String getDescription();

    void setDescription(String value);

    IFile getFile();

    void setFile(IFile file);

    ResourceSet getResourceSet();
}
