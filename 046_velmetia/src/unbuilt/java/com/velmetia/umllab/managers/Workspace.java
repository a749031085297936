/*
 * Declares the EMF object holding open UML models, Graph diagrams and profiles with the ModelSet
 * that tracks them, plus operations to create, open, import, find, close, save and unload them.
 * Saving comes in forms for a single package, diagram, object or resource and varargs forms for
 * many objects or resources, each taking an IProgressMonitor. Listeners register through
 * addListener and removeListener, getCommandStack exposes a command stack, and scheduling rules
 * are given for the whole workspace or per element.
 */
package com.velmetia.umllab.managers;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Profile;

import com.velmetia.diagrams.Graph;

public interface Workspace extends EObject {
    EList<org.eclipse.uml2.uml.Package> getModels();

    EList<Graph> getDiagrams();

    ModelSet getModelSet();

    void setModelSet(ModelSet value);

    EList<Profile> getProfiles();

    ISchedulingRule getSchedulingRule();

    IFile getModelFile(org.eclipse.uml2.uml.Package source);

    boolean isLoaded(EObject target);

    Graph loadDiagram(URI source, IProgressMonitor monitor);

    void saveModel(org.eclipse.uml2.uml.Package source, IProgressMonitor monitor);

    void saveDiagram(Graph source, IProgressMonitor monitor);

    void saveObject(EObject object, IProgressMonitor monitor);

    void saveResource(Resource source, IProgressMonitor monitor);

    /**
     * The monitor comes first here and in saveResources because a Java varargs parameter must be
     * the last one.
     */
    void saveObjects(IProgressMonitor monitor, EObject... objects);

    void saveResources(IProgressMonitor monitor, Resource... resources);

    void unloadDiagram(Graph source);

    void addListener(com.velmetia.obf.listeners.WorkspaceListener listener);

    void removeListener(com.velmetia.obf.listeners.WorkspaceListener listener);

    com.velmetia.obf.command.WorkspaceCommandStack getCommandStack();

    org.eclipse.uml2.uml.Package createModel(String name, IProgressMonitor monitor);

    org.eclipse.uml2.uml.Package openModel(String uri, IProgressMonitor monitor);

    Object getDiagramEntry(EObject object, Graph source);

    ISchedulingRule getSchedulingRuleFor(EObject element);

    org.eclipse.uml2.uml.Package findModel(String uri);

    void closeModel(org.eclipse.uml2.uml.Package model);

    void removeDiagram(Graph model);

    org.eclipse.uml2.uml.Package importModel(String str, IProgressMonitor monitor);
}
