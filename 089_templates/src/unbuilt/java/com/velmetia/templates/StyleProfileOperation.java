/*
 * Builds a new UML profile in the project's "uml" folder whose one stereotype specializes the
 * configured base stereotype, then defines the profile, saves it and creates a class diagram for
 * it. execute works in order: it creates the resource and profile, copies the base profile's
 * metamodel and metaclass references, adds the stereotype, defines the profile inside a
 * transaction, saves with UTF-8 encoding, and finally runs a diagram-creation command on the saved
 * file. The resource set is built from the base stereotype's own resource set.
 * createStyleStereotype finds createOwnedStereotype through EMF reflection and shapes its
 * arguments to match the parameter count it finds.
 */
package com.velmetia.templates;

import com.velmetia.obf.config.StyleSettings;
import com.velmetia.obf.diagram.creation.CreateDiagramCommand;
import com.velmetia.obf.execution.CommandExecutor;
import com.velmetia.obf.transaction.TransactionUtil;
import com.velmetia.obf.uml.DelegatingResourceSet;
import com.velmetia.obf.uml.UmlHelper;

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

public class StyleProfileOperation extends WorkspaceModifyOperation {
	/**
	 * Supplies the profile file name, profile name, base stereotype and new stereotype name used
	 * throughout execute.
	 */
	private final StyleSettings settings;

	private final IProject project;

	public StyleProfileOperation(StyleSettings settingsArg, IProject projectArg, Shell shellArg) {
		settings = settingsArg;
		project = projectArg;
	}

	@Override
	protected void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException, InterruptedException {
		// Six units: five worked(1) calls, with the remainder handed to the diagram command at the
		// end.
		SubMonitor progress = SubMonitor.convert(monitor, 6);
		try {
			progress.subTask("Creating style profile");
			IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
			IPath profilePath = project.getFolder("uml").getFullPath();
			// A profile file name of "Style" yields uml/Style.profile.uml here and
			// uml/Style.profile.umlcd on the next line, both under the project.
			IFile profileFile = workspaceRoot.getFile(profilePath.append(settings.getProfileFileName() + ".profile.uml"));
			IFile diagramFile = workspaceRoot.getFile(profilePath.append(settings.getProfileFileName() + ".profile.umlcd"));
			// The base stereotype must already sit in a resource, otherwise eResource() is null
			// and this line throws before anything is created.
			ResourceSet resourceSet = new DelegatingResourceSet(settings.getBaseStereotype().eResource().getResourceSet());
			// The content type id selects the UML resource factory for the new resource.
			Resource resource = resourceSet.createResource(URI.createPlatformResourceURI(profileFile.getFullPath().toString(), true),
					"org.eclipse.uml2.uml");

			Profile profile = UMLPackage.eINSTANCE.getUMLFactory().createProfile();
			// The profile is added as the resource's root before naming, so it is what save writes
			// out.
			resource.getContents().add(profile);
			profile.setName(settings.getProfileName());
			progress.worked(1);

			// Copy the metamodel and metaclass references of the base stereotype's profile.
			Stereotype styleStereotype = settings.getBaseStereotype();
			// Copying the base profile's references lets the new profile extend the same
			// metaclasses as the stereotype it specializes.
			for (Iterator<?> i = styleStereotype.getProfile().getMetamodelReferences().iterator(); i.hasNext();) {
				PackageImport metamodelImport = (PackageImport) i.next();
				profile.createMetamodelReference(metamodelImport.getImportedPackage());
			}

			for (Iterator<?> i = styleStereotype.getProfile().getMetaclassReferences().iterator(); i.hasNext();) {
				ElementImport metaclassImport = (ElementImport) i.next();
				profile.createMetaclassReference(metaclassImport.getImportedElement());
			}

			// Fallback when the base profile has neither kind of reference: the UML metamodel is
			// referenced so the profile still has one.
			if (profile.getMetamodelReferences().isEmpty() && profile.getMetaclassReferences().isEmpty()) {
				profile.createMetamodelReference(UmlHelper.getInstance().getUmlMetamodel());
			}
			progress.worked(1);

			// The new stereotype inherits from the base stereotype.
			profile.createElementImport(styleStereotype);
			// The element import above must come first so the generalization targets a stereotype
			// visible inside this profile.
			Stereotype s = createStyleStereotype(profile);
			s.createGeneralization(styleStereotype);
			progress.worked(1);

			// Defining must follow creation of the stereotype and its generalization so the
			// definition covers them, and precede the save so the file carries it.
			TransactionUtil.runInTransaction(new Runnable() {
				@Override
				public void run() {
					UmlHelper.getInstance().defineProfile(profile);
				}

			}, "Define profile");
			progress.worked(1);

			Map<String, Object> options = new LinkedHashMap<String, Object>();
			options.put("ENCODING", "UTF-8");
			resource.save(options);
			progress.worked(1);

			// The diagram is created only after save, because the command reads the saved profile
			// file.
			CommandExecutor.getInstance().execute(new CreateDiagramCommand(profileFile, diagramFile), progress);
		} catch (IOException ex) {
			// Only save failures are wrapped here; CoreException and the other declared exceptions
			// propagate unchanged.
			throw new RuntimeException("Cannot create profile for code style", ex);
		} finally {
			progress.done();
		}
	}

	/**
	 * Creates the style stereotype reflectively, supporting both signatures of createOwnedStereotype.
	 * @return the newly created stereotype.
	 */
	private Stereotype createStyleStereotype(Profile profile) {
		// getEAllOperations includes inherited operations; the first one named
		// createOwnedStereotype is used.
		EList<EOperation> operations = profile.eClass().getEAllOperations();
		EOperation createOwnedStereotype = null;
		for (Iterator<EOperation> i = operations.iterator(); i.hasNext();) {
			EOperation eOperation = i.next();
			if ("createOwnedStereotype".equals(eOperation.getName())) {
				createOwnedStereotype = eOperation;
				break;
			}
		}

		if (createOwnedStereotype == null) {
			throw new UnsupportedOperationException();
		}

		EList<?> params = null;
		// One parameter means name only; otherwise the second argument false marks the new
		// stereotype as not abstract.
		if (createOwnedStereotype.getEParameters().size() == 1) {
			// Name only
			params = UmlHelper.toEList(new String[] { settings.getStereotypeName() });
		} else {
			// Name and abstract flag
			params = UmlHelper.toEList(new Object[] { settings.getStereotypeName(), false });
		}

		try {
			return (Stereotype) profile.eInvoke(createOwnedStereotype, params);
		} catch (InvocationTargetException ex) {
			// Rethrows the exception raised by the invoked operation itself instead of the
			// reflective wrapper.
			throw (RuntimeException) ex.getCause();
		}
	}
}
