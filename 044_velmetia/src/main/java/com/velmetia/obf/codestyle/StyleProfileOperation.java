/*
 * Builds a new UML profile whose single stereotype specializes the stereotype chosen in the
 * ProfileConfig. It saves the profile as "<processed name>.profile.uml" in the project's "uml"
 * folder, then has a class diagram command produce the matching ".profile.umlcd" file. execute
 * runs as a workspace operation in six progress steps: create the resource and the empty profile,
 * copy the base profile's metamodel and metaclass references, add the import and the specializing
 * stereotype, define the profile inside UiRunner, save, and pass both files to OperationRunner.
 * createStereotype reaches the stereotype factory operation reflectively.
 */
package com.velmetia.obf.codestyle;

import com.velmetia.obf.commands.CreateClassDiagramCommand;
import com.velmetia.obf.save.OperationRunner;
import com.velmetia.metadata.ProfileConfig;
import com.velmetia.obf.ui.UiRunner;
import com.velmetia.obf.util.ResourceSetWrapper;
import com.velmetia.emf.util.UmlLabUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.PackageImport;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Operation for creating a new style profile
 */
public class StyleProfileOperation extends WorkspaceModifyOperation {
	/**
	 * Supplies the base stereotype, the file and package names and the stereotype name; it is read
	 * at each step rather than copied into fields.
	 */
	private final ProfileConfig settings;
	/**
	 * Project whose "uml" folder receives both generated files.
	 */
	private final IProject project;

	/**
	 * Creates a new operation
	 * @param settings profile specification
	 * @param project profile project
	 * @param shell UI shell reference
	 */
	public StyleProfileOperation(
			ProfileConfig settings,
			IProject project,
			Shell shell) {
		this.settings = settings;
		this.project = project;
	}

	@Override
	protected void execute(IProgressMonitor monitor) throws CoreException,
			InvocationTargetException, InterruptedException {
		// Six units are allotted: five worked(1) calls precede the final command, which receives
		// this SubMonitor for the remaining unit.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 6);
		try {
			subMonitor.subTask("Creating style profile");

			// Create stereotype and profile
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IPath path = project.getFolder("uml").getFullPath();
			// For example, a processed name "Foo" gives uml/Foo.profile.uml here and
			// uml/Foo.profile.umlcd below.
			final IFile srcFile = root.getFile(path.append(
					settings.getProcessedName() + ".profile.uml"));
			final IFile umlcdFile = root.getFile(path.append(
					settings.getProcessedName() + ".profile.umlcd"));
			ResourceSet resSet =
					settings.getStereotype().eResource().getResourceSet();
			// The wrapper replaces the base stereotype's resource set for the rest of the method,
			// so the new resource is created through it.
			resSet = (ResourceSet) new ResourceSetWrapper(resSet);
			// The explicit content type makes EMF pick the UML resource factory by content type
			// instead of by the file extension.
			final Resource resource = resSet.createResource(
					URI.createPlatformResourceURI(
							srcFile.getFullPath().toString(), true),
					"org.eclipse.uml2.uml");
			// the profile is built before it joins the resource, which the shared resource set allows only in a write
			final Profile profile = UMLPackage.eINSTANCE.getUMLFactory().createProfile();
			profile.setName(settings.getRootPackageName());
			subMonitor.worked(1);

			// Copy metamodel and metaclass references
			final Stereotype baseStereotype = settings.getStereotype();
			// Each metamodel reference of the base profile is recreated by its imported package,
			// so both profiles reference the same packages.
			for(Iterator<?> i = baseStereotype.getProfile().getMetamodelReferences().iterator();
					i.hasNext();) {
				PackageImport pi = (PackageImport) i.next();
				profile.createMetamodelReference(pi.getImportedPackage());
			}
			for(Iterator<?> i = baseStereotype.getProfile().getMetaclassReferences().iterator();
					i.hasNext();) {
				ElementImport ei = (ElementImport) i.next();
				profile.createMetaclassReference(ei.getImportedElement());
			}
			// Fallback when the base profile had neither kind of reference: the new profile then
			// references the UML metamodel.
			if(profile.getMetamodelReferences().isEmpty() && profile.getMetaclassReferences().isEmpty()) {
				profile.createMetamodelReference(
						UmlLabUtil.getInstance().getUmlMetamodel());
			}
			subMonitor.worked(1);
			// The base stereotype is imported into the new profile before the generalization to it
			// is added.
			profile.createElementImport(baseStereotype);
			// Create a stereotype generalizing the base stereotype
			createStereotype(profile).createGeneralization(baseStereotype);
			subMonitor.worked(1);

			// Define profile metamodel
			UiRunner.run(new Runnable() {
				@Override
				public void run() {
					// Attaching to the resource comes before define inside the same runnable.
					resource.getContents().add(profile);
					profile.define();
				}
			}, "Define profile");
			subMonitor.worked(1);

			// Save the profile
			Map<String, Object> options = new LinkedHashMap<String, Object>();
			// The key matches EMF's XML resource encoding option, so the profile file is written
			// as UTF-8.
			options.put("ENCODING", "UTF-8");
			resource.save(options);
			subMonitor.worked(1);

			// Process the .uml and .umlcd files
			OperationRunner.getInstance().execute(
					new CreateClassDiagramCommand.CreateClassDiagramParameters(srcFile, umlcdFile),
					null, subMonitor);
		} catch(IOException e) {
			// Only the IOException from save is translated here; CoreException and the other
			// declared exceptions propagate unchanged.
			throw new RuntimeException("Cannot create profile for code style", e);
		} finally {
			// Runs on success and on failure, so any unused progress is released.
			subMonitor.done();
		}
	}

	/**
	 * Create a stereotype
	 * @return a new stereotype
	 */
	private Stereotype createStereotype(Profile profile) {
		// The profile's EClass operations are searched by name for createOwnedStereotype, and the
		// argument list is chosen by that operation's parameter count.
		EList<EOperation> allOperations = profile.eClass().getEAllOperations();
		EOperation operation = null;
		for(Iterator<EOperation> i = allOperations.iterator(); i.hasNext();) {
			EOperation item = i.next();
			if("createOwnedStereotype".equals(item.getName())) {
				operation = item;
				break;
			}
		}
		if(operation == null) {
			// Without that operation there is no way to create the stereotype.
			throw new UnsupportedOperationException();
		}
		EList<?> arguments;
		// For example, with profile name "MyStyle" a one-parameter variant receives ["MyStyle"]
		// and a two-parameter variant receives ["MyStyle", false].
		if(operation.getEParameters().size() == 1) {
			arguments = UmlLabUtil.asEList(new String[] {
				settings.getProfileName()
			});
		} else {
			arguments = UmlLabUtil.asEList(new Object[] {
				settings.getProfileName(),
				false
			});
		}
		try {
			return (Stereotype) profile.eInvoke(operation, arguments);
		} catch(InvocationTargetException e) {
			// The reflective wrapper is dropped and the operation's own exception is rethrown.
			throw (RuntimeException) e.getCause();
		}
	}
}
