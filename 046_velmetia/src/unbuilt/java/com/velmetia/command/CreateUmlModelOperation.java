/*
 * Creates a new UML resource for a workspace file, with a root Model, Profile or Package element
 * chosen by ModelKind. It can optionally save the resource as UTF-8 and unload it. The root is
 * built inside ModelTasks.execute, which is passed a Calculation, named uniquely unless a name is
 * given, and given the requested profiles. It is then stored as the operation's result. The static
 * block in Parameters registers Factory with the OperationContext runner when that class is
 * initialized.
 */
package com.velmetia.command;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.velmetia.model.undo.ModelTasks;
import com.velmetia.obf.problem.Calculation;
import com.velmetia.obf.problem.ModelUtils;
import com.velmetia.obf.problem.UniqueNames;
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
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.UMLPackage;

public class CreateUmlModelOperation extends AbstractResultOperation<CreateUmlModelOperation.Parameters, Package> {

	public static class Factory extends ModelOperation.OperationFactory {
		public CreateUmlModelOperation newOperation(Parameters params) {
			return new CreateUmlModelOperation(params);
		}
		@Override
		public ModelOperation create(Arguments args) {
			// The raw Factory signature makes the cast unchecked; passing any other Arguments type
			// fails with ClassCastException.
			return newOperation((Parameters) args);
		}
	}

	public static enum ModelKind {
		/**
		 * Each label is also the name of the UML metaclass that createRootPackage looks up, so a
		 * label change would break creation.
		 */
		MODEL("Model"), //$NON-NLS-1$
		PROFILE("Profile"), //$NON-NLS-1$
		PACKAGE("Package");  //$NON-NLS-1$

		public final String label;

		private ModelKind(String label) {
			this.label = label;
		}
	};

	public static class Parameters extends Arguments {
		public final IFile file;
		public final ModelKind kind;
		public final Collection<Profile> profiles;
		public final ResourceSet resourceSet;
		public final boolean saveAndUnload;
		private String name;

		static {
			OperationContext.getRunner().registerFactory(Parameters.class, new Factory());
		}


		public Parameters(IFile file, ModelKind kind, Collection<Profile> profiles) {
			// The short form creates its own resource set, saves and unloads, and lets a unique
			// name be generated.
			this(file, kind, profiles, null, true, null);
		}

		public Parameters(IFile file, ModelKind kind, Collection<Profile> profiles, ResourceSet resourceSet, boolean saveAndUnload, String name) {
			this.file = file;
			this.kind = kind;
			this.profiles = profiles;
			this.resourceSet = resourceSet;
			this.saveAndUnload = saveAndUnload;
			this.name = name;
		}
	}


	public CreateUmlModelOperation(Parameters parameters) {
		super("Create UML Model", parameters); //$NON-NLS-1$
	}


	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {
		// Three units with save-and-unload, otherwise two. Each step below reports one.
		SubMonitor progress = SubMonitor.convert(monitor, getArguments().saveAndUnload ? 3 : 2);
		try {
			progress.subTask("Creating model"); //$NON-NLS-1$

			ResourceSet set = getArguments().resourceSet != null ? getArguments().resourceSet : ModelUtils.getInstance().createResourceSet();
			String path = getArguments().file.getFullPath().toString();
			URI uri = URI.createPlatformResourceURI(path, true);
			// The content-type identifier selects the UML resource factory for the new resource,
			// whatever the file extension.
			Resource resource = set.createResource(uri, "org.eclipse.uml2.uml"); //$NON-NLS-1$
			progress.worked(1);

			Package root = createRootPackage(set);
			// This CoreException is not caught below, so it propagates, unlike IO errors.
			if (root == null)
				throw new CoreException(new Status(IStatus.ERROR, "com.example.modeler", "Error creating root object"));

			resource.getContents().add(root);
			progress.worked(1);

			if (getArguments().saveAndUnload) {
				save(resource);
				resource.unload();
				progress.worked(1);
			}

			// With save-and-unload, the result is set after the resource was unloaded.
			setResult(root);

		} catch (IOException ioe) {
			// Only IOException from save is turned into an ERROR status. The finally block still
			// completes the monitor.
			return new Status(IStatus.ERROR, "com.example.modeler", "Cannot create UML Model", ioe); //$NON-NLS-1$
		} finally {
			progress.done();
		}
		return Status.OK_STATUS;
	}


	public static void save(Resource resource) throws IOException {
		// Send the options map to save with specific encoding
		final Map<String,String> map = new LinkedHashMap<String,String>();
		// The options map tells save to write the resource as UTF-8.
		map.put("ENCODING", "UTF-8"); //$NON-NLS-1$
		resource.save(map);
	}


	private Package createRootPackage(final ResourceSet resourceSet) {
		return (Package) ModelTasks.execute(new Calculation() {
			@Override
			public Object calculate() {
				return buildPackage();
			}
			public Package buildPackage() {
				// The metaclass comes from the kind's label. PROFILE, for example, yields a
				// Profile instance, which is also a Package.
				final EClass elementClass = (EClass) UMLPackage.eINSTANCE.getEClassifier(getArguments().kind.label);
				final Package result = (Package) UMLPackage.eINSTANCE.getUMLFactory().create(elementClass);
				// Without an explicit name, UniqueNames picks one from the kind label that is
				// unique within the resource set.
				result.setName(getArguments().name != null ? getArguments().name : UniqueNames.nameInResourceSet(resourceSet, getArguments().kind.label));
				if (getArguments().profiles != null) {
					for (Profile profile : getArguments().profiles)
						result.applyProfile(profile);
				}
				return result;
			}
		}).getResult();
	}


	@Override
	public ISchedulingRule getSchedulingRule() throws CoreException {
		// Locking the file's parent container covers creating the file inside it.
		return getArguments().file.getParent();
	}
}
