/*
 * Extends Workspace with a nested Filter callback, a collection of filters, the EMF package
 * registry and resource set in use, and operations that save or unload UML packages, dispose, save
 * or load diagrams, look up a diagram entry for an object, and create, attach or remove EMF
 * resources.
 */
package com.velmetia.umllab.managers;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

import com.velmetia.diagrams.Graph;

public interface ModelManager extends Workspace {
    /**
     * Implementations decide through accepts whether a Graph diagram passes, and through adapt
     * turn an EObject into another object.
     */
    public interface Filter {
        boolean accepts(Graph diagram);

        Object adapt(EObject object);
    }

    Collection<Filter> getFilters();

    EPackage.Registry getPackageRegistry();

    ResourceSet getResourceSet();

    void setResourceSet(ResourceSet resourceSet);

    void saveModel(org.eclipse.uml2.uml.Package model, IFile file);

    void unloadModel(org.eclipse.uml2.uml.Package model);

    void disposeDiagram(Graph diagram);

    void saveDiagram(Graph diagram, URI uri);

    org.eclipse.uml2.uml.Package loadDiagramModel(Graph diagram, IProgressMonitor monitor);

    com.velmetia.obf.entries.DiagramEntry getDiagramEntry(EObject object);

    Resource createResource(URI uri);

    <E extends EObject> E attachToResource(E object);

    void removeResource(Resource resource);
}
