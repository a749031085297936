package com.velmetia.umllab.managers;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Profile;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.obf.clipboard.CopyManager;
import com.velmetia.obf.save.SaveParticipant;

/**
 * The models, diagrams and profiles a model manager holds, and the operations to load, save and
 * close them.
 */
public interface ModelSet extends EObject {
	EList<org.eclipse.uml2.uml.Package> getPackages();
	EList<DiagramGraph> getDiagrams();
	ModelRegistry getOwner();
	void setOwner(ModelRegistry value);
	EList<Profile> getProfiles();
	ISchedulingRule getModelSchedulingRule();

	IFile getModelFile(org.eclipse.uml2.uml.Package model);
	boolean isReadOnlyObject(EObject object);
	DiagramGraph loadDiagram(URI diagramUri, IProgressMonitor monitor);
	org.eclipse.uml2.uml.Package saveModelFor(DiagramGraph diagram, IProgressMonitor monitor);
	void saveModel(org.eclipse.uml2.uml.Package model, IProgressMonitor monitor);
	void saveModelAs(org.eclipse.uml2.uml.Package model, IFile newFile);
	void saveDiagram(DiagramGraph diagram, IProgressMonitor monitor);
	void saveDiagramAs(DiagramGraph diagram, URI resourceUri);
	void saveObject(EObject object, IProgressMonitor monitor);
	void saveObjects(IProgressMonitor monitor, EObject... objects);
	void saveResource(Resource resource, IProgressMonitor monitor);
	void saveResources(IProgressMonitor monitor, Resource... resources);
	void unloadDiagram(DiagramGraph diagram);
	void refreshModel(org.eclipse.uml2.uml.Package model);
	void refreshDiagram(DiagramGraph diagram);
	void addAdapter(SaveParticipant participant);
	void removeAdapter(SaveParticipant participant);
	CopyManager createPasteOperation();
	org.eclipse.uml2.uml.Package loadPackage(String location, IProgressMonitor monitor);
	org.eclipse.uml2.uml.Package reloadPackage(String location, IProgressMonitor monitor);
	org.eclipse.uml2.uml.Package getOrLoadModel(String location, IProgressMonitor monitor);
	/**
	 * Converts a model element for insertion into the diagram through the first model handler
	 * that handles the diagram.
	 */
	Object convert(EObject element, DiagramGraph diagram);
	ISchedulingRule getSchedulingRule(EObject element);
	org.eclipse.uml2.uml.Package getModel(String uri);
	void closeModel(org.eclipse.uml2.uml.Package model);
	void closeDiagram(DiagramGraph diagram);
}
