package com.velmetia.umllab.api;

import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.umlapi.UMLLabPlugin;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.uml2.uml.Package;

/**
 * Defines the API for the UMLLab plugin.
 */
public interface UMLLabAPI
		extends EObject {

	/**
	 * The singleton instance of the API object.
	 */
	UMLLabAPI INSTANCE = UMLLabPlugin.getInstance().getAPI();

	/**
	 * Gets the EMF resource set for the loaded resources.
	 *
	 * @return the EMF resource set for the loaded resources
	 */
    ResourceSet getResourceSet();

	/**
	 * Executes the specified command.
	 *
	 * @param command the runnable command
	 * @param undoable whether or not the operation can be undone
	 */
	void execute(Runnable command, boolean undoable);

	/**
	 * Executes the specified command, reporting to the given progress monitor.
	 * 
	 * @param command the runnable command
	 * @param monitor the progress monitor
	 * @param undoable whether or not the operation can be undone
	 */
	void execute(Runnable command, IProgressMonitor monitor, boolean undoable);

	/**
	 * Loads the specified model.
	 *
	 * @param modelFile the model file to be loaded
	 * @param monitor the progress monitor
	 * @return the loaded model
	 */
	Package loadModel(IFile modelFile, IProgressMonitor monitor);

	/**
	 * Creates a new model.
	 *
	 * @param modelFile the model file
	 * @param modelName the name of the model
	 * @param diagram the diagram for the model
	 * @return the newly created model
	 */
	Package createModel(IFile modelFile, String modelName, EClass diagram);

	/**
	 * Closes a model.
	 *
	 * @param loadedModel the loaded model
	 */
	void closeModel(Package loadedModel);

	/**
	 * Saves the model.
	 *
	 * @param model the model to be saved
	 * @param modelFile the file the model is saved to
	 * @throws CoreException if an error occurs while saving
	 */
	void saveModel(Package model, IFile modelFile)
			throws CoreException;
	
	/**
	 * Gets the cross references of the object.
	 * 
	 * @param object the host object
	 * @param ownerFeature the owner feature
	 * @return a collection of the owner objects
	 */
	Collection<?>  getCrossReferences(Notifier object, EStructuralFeature ownerFeature);	
	
	/**
	 * Gets the feature access module.
	 * 
	 * @return the feature access module
	 */
	FeatureAccessModule getFeatureAccessModule();
	
}
