/*
 * Creates a new UML package, model or profile as the root of a fresh resource for a workspace
 * file, optionally saves and unloads it, and exposes the root as the command's result. doExecute
 * makes the resource in the given resource set or a new one, then calls createRootPackage to build
 * the root through a transaction helper. It then attaches the root to the resource and saves it
 * when Data.save is set. Data's static initializer registers a Factory with OperationExecutor, so
 * the factory is available once Data has been initialized.
 */
package com.velmetia.umllab.operation;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.UMLPackage;

import com.velmetia.editing.TransactionUtils;
import com.velmetia.emf.util.SafeRunnable;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.emf.util.UniqueNames;

public class CreateModelOperation
extends ResultCommand<CreateModelOperation.Data, org.eclipse.uml2.uml.Package> {

	public static class Factory
	extends UmlCommandFactory {

		public CreateModelOperation createModelOperation(CreateModelOperation.Data data) {
			return new CreateModelOperation(data);
		}

		@Override
		public UmlCommand create(UmlCommandArguments args) {
			// Raw factory: the argument is cast to Data, so any other argument type throws
			// ClassCastException.
			return createModelOperation((CreateModelOperation.Data) args);
		}
	}

	/**
	 * Static registry of all UML model kinds.
	 * 
	 */
	public static enum ModelKind {
		/**
		 * The label is also the UML metaclass name that createRootPackage looks up, and the base
		 * for the generated default name.
		 */
		MODEL("Model"), //$NON-NLS-1$
		PROFILE("Profile"), //$NON-NLS-1$
		PACKAGE("Package"); //$NON-NLS-1$
		
		public final String label;
		
		private ModelKind(String label) {
			this.label = label;
		}
	}
	
	public static class Data extends UmlCommandArguments {

		static {
			// Runs once when Data is first initialized, for example on the first constructor call.
			OperationExecutor.getInstance().addFactory(Data.class, new Factory());
		}

		public final IFile modelFile;

		public final Collection<Profile> profiles;
		
		public final ResourceSet resourceSet;
		
		public final boolean save;

		public final CreateModelOperation.ModelKind kind;

		/**
		 * Optional name for the top-level package.
		 */
		private String name;

		public Data(IFile modelFile, ModelKind kind, Collection<Profile> profiles) {
			// Short form that uses a new resource set, saves the file and lets the root's name be
			// generated.
			this(modelFile, kind, profiles, null, true, null);
		}

		public Data(IFile modelFile, ModelKind kind, Collection<Profile> profiles, ResourceSet resourceSet, boolean save, String name) {
			this.modelFile = modelFile;
			this.kind = kind;
			this.profiles = profiles;
			this.resourceSet = resourceSet;
			this.save = save;
			this.name = name;
		}
	}

	public CreateModelOperation(Data data) {
		super("Create UML Model", data);
	}

	@Override
	protected IStatus doExecute(
			final IProgressMonitor _monitor,
			final IAdaptable info)
	throws ExecutionException, CoreException {

		// Two units for creating the resource and the root, plus a third when saving.
		final SubMonitor progress = SubMonitor.convert(_monitor, getData().save ? 3 : 2);
		
		try {
			progress.subTask("Creating model");
			// A caller-supplied resource set keeps the new resource in that set; otherwise a fresh
			// set is made.
			final ResourceSet resourceSet = (getData().resourceSet != null)
					? getData().resourceSet
					: UmlLabUtil.getInstance().createResourceSet();
			final URI uri = URI.createPlatformResourceURI(getData().modelFile.getFullPath().toString(), true);
			// Passes the UML content type explicitly, so the resource factory is chosen by content
			// type rather than by the file extension.
			final Resource resource = resourceSet.createResource(uri, "org.eclipse.uml2.uml");
			progress.worked(1);
			
			final org.eclipse.uml2.uml.Package root = createRootPackage(resourceSet);
			
			// A null root becomes a CoreException rather than an empty resource.
			if (root == null) {
				throw new CoreException(new Status(IStatus.ERROR, "com.velmetia.umllab", "Error creating root object"));
			}
			
			resource.getContents().add(root);
			progress.worked(1);
			
			if (getData().save) {
				// With save on, the resource is unloaded right after saving, so the root set as
				// the result is no longer held by a loaded resource; with save off it stays loaded
				// in the set.
				save(resource);
				resource.unload();
				progress.worked(1);
			}

			setResult(root);
		} catch (IOException e) {
			// Only I/O failures from saving become an ERROR status; a CoreException propagates,
			// and the finally block closes the progress in both cases.
			return new Status(IStatus.ERROR, "com.velmetia.umllab", "Cannot create UML Model", e);
		} finally {
			progress.done();
		}

		return Status.OK_STATUS;
	}

	public static void save(Resource resource)
	throws IOException {
		final Map<String, Object> options = new LinkedHashMap<String, Object>();
		options.put(XMLResource.OPTION_ENCODING, "UTF-8");
		
		resource.save(options);
	}

	private org.eclipse.uml2.uml.Package createRootPackage(final ResourceSet resourceSet) {
		return (org.eclipse.uml2.uml.Package) TransactionUtils.executeResult(new SafeRunnable.ResultRunnable<Object>() {
			@Override
			public Object calculate() {
				final String kindLabel = getData().kind.label;
				
				// The kind label is used as the EClass name in the UML package, so PROFILE yields
				// the Profile metaclass.
				EClass eClass = (EClass)UMLPackage.eINSTANCE.getEClassifier(kindLabel);
				org.eclipse.uml2.uml.Package pkg = (org.eclipse.uml2.uml.Package) UMLPackage.eINSTANCE.getUMLFactory().create(eClass);
				// An explicit name wins; otherwise a name unique across the resource set is
				// derived from the kind label.
				pkg.setName((getData().name != null) ? getData().name : UniqueNames.uniqueNameInResources(resourceSet, kindLabel));
				if (getData().profiles != null) {
					for (Profile profile : getData().profiles) {
						// Profiles are applied in the collection's order, and a null collection
						// applies none.
						pkg.applyProfile(profile);
					}
				}
				
				return pkg;
			}
		}).getResult();
	}
	
	@Override
	public ISchedulingRule getSchedulingRule()
	throws CoreException {
		// Locks the file's parent container, so the rule covers creating the file inside it.
		return getData().modelFile.getParent();
	}
}
