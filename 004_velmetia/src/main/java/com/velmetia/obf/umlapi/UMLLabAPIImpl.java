/*
 * Implements the UML Lab API object as a stateless front over the UmlLabPlugin singleton, which is
 * looked up anew on every call. To run model code, a Runnable is wrapped in a ModelUpdateCommand
 * request whose access mode comes from the exclusive flag, and that request is handed to the
 * OperationExecutor. Loading, closing and creating models go through the plugin's manager service.
 * Saving runs a SaveResourcesCommand. Cross-references are read from the OppositeUtility of the
 * object.
 */
package com.velmetia.obf.umlapi;

import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.uml.OppositeUtility;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.api.APIPackage;
import com.velmetia.umllab.api.UMLLabAPI;
import com.velmetia.umllab.managers.ModelManager;
import com.velmetia.umllab.managers.impl.UmlModelManager;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.SaveResourcesCommand;
import com.velmetia.umllab.operation.UmlCommand;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * An implementation of the model object '<em><b>UML Lab API</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 * <li>{@link com.velmetia.obf.umlapi.UMLLabAPIImpl#getResourceSet <em>Resource Set</em>}</li>
 * </ul>
 * </p>
 */
public class UMLLabAPIImpl extends EObjectImpl implements UMLLabAPI {

	/**
	 * Protected, so instances come from APIFactoryImpl.getUMLLabAPI, which builds a new one on
	 * each call.
	 */
	protected UMLLabAPIImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return APIPackage.Literals.apiClass;
	}

	/**
	 * @see com.velmetia.umllab.api.UMLLabAPI#getResourceSet()
	 */
	public ResourceSet getResourceSet() {
		// Assumes the core plugin's model manager is a ModelManager; any other manager makes this
		// cast fail.
		return ((ModelManager)UmlLabPlugin.getInstance().getManagerService()).getResourceSet();
	}

	/** {@inheritDoc} */
	public void execute(Runnable runnable, boolean exclusive) {
		// A NullProgressMonitor is supplied for callers that have none, so the overload below
		// never receives a null monitor from here.
		execute(runnable, new NullProgressMonitor(), exclusive);
	}

	/**
	 * @see com.velmetia.umllab.api.UMLLabAPI#execute(Runnable, IProgressMonitor, boolean)
	 */
	public void execute(Runnable runnable, IProgressMonitor monitor, boolean exclusive) {
		// Checked before any command is built, because ModelUpdateCommand.doExecute calls run()
		// without a null check.
		if(runnable == null) {
			throw new IllegalArgumentException("The given Runnable may not be null.");
		}
		// exclusive=true maps to WRITE and false to READ.
		UmlCommand.AccessMode mode = UmlCommand.AccessMode.READ;
		if(exclusive) {
			mode = UmlCommand.AccessMode.WRITE;
		}
		// No scheduling rule is passed, so ModelUpdateCommand.getSchedulingRule returns null for
		// this command.
		executeCommand(new ModelUpdateCommand.CommandRequest(runnable, null, mode), monitor);
	}

	/** {@inheritDoc} */
	public Package loadModel(IFile file, IProgressMonitor monitor) {
		// The manager service receives the workspace full path as a string, for example
		// /proj/a.uml, not a URI.
		return UmlLabPlugin.getInstance().getManagerService().loadPackage(file.getFullPath().toString(), monitor);
	}

	@Override
	public void closeModel(Package model) {
		UmlLabPlugin.getInstance().getManagerService().closeModel(model);		
	}

	/** Runs the request through the operation executor. */
	private void executeCommand(final UmlCommand.UmlCommandArguments request, IProgressMonitor monitor) { 
		try {
			// The checked OperationException is wrapped in an unchecked one, so execute needs no
			// throws clause.
			OperationExecutor.getInstance().executeOperation(request, monitor);
		} catch (OperationExecutor.OperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** {@inheritDoc} */
	public Package createModel(IFile file, String name, EClass type) {
		if(type == null) {
			type = UMLPackage.Literals.MODEL;
		} else {
			// isSuperTypeOf also holds when type is Package itself, so a plain Package is accepted
			// as well as its subclasses.
			if(!UMLPackage.Literals.PACKAGE.isSuperTypeOf(type)) {
				throw new IllegalArgumentException("Invalid type " + type.getName() + ": Not a Package subclass");
			}
		}

		// Refused before anything is created, so this method never overwrites an existing file.
		if(file.exists()) {
			throw new IllegalArgumentException("Location " + file.getFullPath().toString() + " already exists");
		}

		// Create package of correct type
		EFactory factory = type.getEPackage().getEFactoryInstance();
		// The factory of the type's own EPackage builds the instance, so a Package subclass
		// defined outside UML is created by its own factory.
		Package p = (Package)factory.create(type);
		p.setName(name);

		// The file's full path becomes a platform resource URI, and the true flag encodes its
		// segments.
		URI uri = URI.createPlatformResourceURI(file.getFullPath().toString(), true);

		// The manager service must be a UmlModelManager for this cast to succeed. The new package
		// becomes the only root content of the resource at that URI.
		UmlModelManager modelManager = (UmlModelManager)UmlLabPlugin.getInstance().getManagerService();
		modelManager.createResourceWithContents(uri, Collections.singletonList(p));
		return p;
	}
	
	/** {@inheritDoc} */
	public void saveModel(Package model, IFile file) throws CoreException {
		// With a null file the resource is saved at its current location. A non-null file records
		// a different target URI for that resource.
		Resource modifiedResource = model.eResource();
		SaveResourcesCommand.Parameters saveModelCommand = new SaveResourcesCommand.Parameters(modifiedResource);
		if (file != null) {
			URI uri = URI.createPlatformResourceURI(file.getFullPath().toString(), true);
			saveModelCommand.saveLocations.put(modifiedResource, uri);
		}
		// Runs with a null monitor, unlike execute, which always supplies a monitor.
		OperationExecutor.getInstance().executeOperation(saveModelCommand, null);
	}
	
	/** {@inheritDoc} */
	public Collection<?> getCrossReferences(Notifier notifier, EStructuralFeature crossReference) {
		// A notifier that is no model object yields an empty list, never null.
		OppositeUtility xrefAdapter= notifier instanceof EObject ? OppositeUtility.of((EObject) notifier) : null;
		if(xrefAdapter != null) {
			return xrefAdapter.getInverseReferences(crossReference);
		} else {
			return Collections.emptyList();
		}
	}

	public FeatureAccessModule getFeatureAccessModule() {
		// Fetched from the plugin on each call, never cached here.
		return UmlLabPlugin.getInstance().getFeatureAccessModule();
	}


} //UMLLabAPIImpl
