/*
 * Headless application that runs code generation for model files named on the command line. start
 * parses the arguments and checks the requested bundle version and a command-line licence. It then
 * either uses the workspace as it is or prepares a temporary setup: the target directory is linked
 * into an internal project as the folder "generated", and each other project folder with a
 * .project descriptor is imported. After loading Java project roots, updating templates and
 * waiting for background jobs, each model is resolved to a workspace file and loaded through the
 * API. In temporary mode its codegen directory settings are cleared, and then it is passed to the
 * code generator.
 */
package com.velmetia.umllab.runner;

import com.velmetia.codegen.api.CodeGeneratorApi;
import com.velmetia.layout.CodeDetailsFiles;
import com.velmetia.licensing.LicenseScope;
import com.velmetia.obf.codegen.CodeGenSettings;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.model.License;
import com.velmetia.obf.product.ProductCode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.api.APIPackage;
import com.velmetia.umllab.importer.ProjectImportOperation;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.api.UMLLabAPI;

import java.io.File;
import java.text.MessageFormat;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class UmlLabRunner implements IApplication {

	/**
	 * Each external model is linked into the internal project under these fixed names, and any
	 * earlier link with the same name is deleted first, so only the latest external model stays
	 * linked.
	 */
	private static final String MODEL_RESOURCE_NAME = "LinkedModel.uml";
	private static final String CODE_DETAILS_RESOURCE_NAME = "LinkedModel.codeDetails";

	private static final String LICENSE_MESSAGE = "The UML Lab command line client requires a UML Lab Customized Edition license.";

	@Override
	public Object start(IApplicationContext context) throws Exception {

		// No progress is shown through this monitor and nothing cancels it.
		final NullProgressMonitor monitor = new NullProgressMonitor();

		// Read the given parameters.
		final RunnerConfiguration configuration = RunnerConfiguration.parse(context);

		// Runs before the licence check and before any workspace change, so a version mismatch
		// stops the run without touching the workspace.
		checkBundleVersion(configuration);

		checkLicense();

		final IPath workspaceLocation = ResourcesPlugin.getWorkspace().getRoot().getLocation();
		if (configuration.useExistingWorkspace()) {

			RunnerPlugin.log("Using existing workspace setup in '" + workspaceLocation + "'.");

		} else {

			RunnerPlugin.log("Creating a temporary workspace setup in '" + workspaceLocation + "'.");

			// Only in temporary mode: deletes and relinks the internal folder "generated" to the
			// configured target directory.
			createTargetDirectoryLink(configuration, monitor);

			// Prepare this workspace. Import all other projects into this workspace.
			final File location = workspaceLocation.toFile();
			if (location.exists() && location.isDirectory()) {
				final File[] files = location.listFiles();
				for (final File file : files) {
					if (file.isDirectory()) {
						final String directoryName = file.getName();
						// .metadata holds the workspace's own state, and the internal project is
						// created separately, so neither is imported.
						if (!".metadata".equals(directoryName) && !RunnerConfiguration.INTERNAL_PROJECT_NAME.equals(directoryName)) {
							final File projectDescription = new File(file, ".project");
							// A folder without a .project descriptor is only logged and skipped;
							// it does not stop the run.
							if (projectDescription.exists()) {
								RunnerPlugin.log("Importing project '" + directoryName + "' into workspace.");
								OperationExecutor.getInstance().runOperation(new ProjectImportOperation.Parameters(projectDescription, false, true), monitor, null);
							} else {
								RunnerPlugin.log("Error importing project '" + directoryName + "' into workspace: The project descriptor (.project file) does not exist.");
							}
						}
					}
				}
			}
		}

		// Load the package fragment roots of all Java projects once.
		final IJavaProject[] projects = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()).getJavaProjects();
		// The returned arrays are discarded; the calls are made only so each project's package
		// fragment roots are loaded before templates and models are processed.
		for (final IJavaProject javaProject : projects) {
			javaProject.getPackageFragmentRoots();
		}

		RunnerPlugin.log("Loading/Updating templates...");

		/* Load or update the templates. */
		CodegenPlugin.getDefault().generate(ErrorReporter.getDefault(), monitor);

		/* Wait for all jobs to finish. */
		this.waitForJobs();

		final APIPackage apiPackage = APIPackage.eINSTANCE;
		// The API object is created through the EMF factory of the API package; the cast relies on
		// the factory returning the API type for getAPIClass().
		final UMLLabAPI api = (UMLLabAPI) apiPackage.getAPIFactory().create(apiPackage.getAPIClass());

		// Each model is resolved just before it is loaded, as external models share one internal
		// link name.
		// The loop is index-based so a load failure can report the path as typed on the command
		// line, which has the same index in getModels().
		for (int i = 0; i < configuration.getModels().size(); i++) {

			final IFile modelFile = this.resolveModelFile(configuration.getModels().get(i), configuration, monitor);

			RunnerPlugin.log("Loading model ''{0}''.", modelFile);

			final org.eclipse.uml2.uml.Package model = api.loadModel(modelFile, monitor);
			// A failed load aborts the run; models earlier in the list have already been
			// generated.
			if (model == null) {
				throw new IllegalStateException("Failed to load model " + configuration.getModels().get(i));
			}

			// Lets background jobs started by the load finish before settings change and
			// generation starts.
			this.waitForJobs();

			// Process the model and its direct model elements.
			if (!configuration.useExistingWorkspace()) {
				// Only the model itself and its direct contents have their codegen directory
				// cleared, because eContents does not include deeper nested elements. The change
				// runs through api.execute and is not applied directly.
				api.execute(new Runnable() {

					@Override
					public void run() {
						CodeGenSettings.setCodegenDirectory(model, null);
						for (final Iterator<?> iterator = model.eContents().iterator(); iterator.hasNext();) {
							final EObject element = (EObject) iterator.next();
							if (element instanceof EModelElement) {
								CodeGenSettings.setCodegenDirectory((EModelElement) element, null);
							}
						}
					}

				}, monitor, true);
			}

			// This is the actual code generation.
			RunnerPlugin.log("Invoking code generation.");

			CodeGeneratorApi.INSTANCE.generateCode(model);

			RunnerPlugin.log("Code generation done.");
		}

		// Lets jobs started by the last generation finish before the application reports EXIT_OK.
		this.waitForJobs();

		return IApplication.EXIT_OK;
	}

	/**
	 * Polls the job manager every 200 ms with no time limit, so a job that never ends keeps the
	 * application waiting; an interrupt ends start with InterruptedException.
	 */
	private void waitForJobs() throws InterruptedException {
		final IJobManager jobManager = Job.getJobManager();
		while (!jobManager.isIdle()) {
			Thread.sleep(200);
		}
	}

	/**
	 * A missing licence, a licence of the wrong kind, or a LicenseException thrown during the
	 * lookup all end as a LicenseException carrying LICENSE_MESSAGE; a caught one becomes its
	 * cause.
	 */
	private void checkLicense() {
		try {
			final License license = UmlLabPlugin.getInstance().getSharedState().acquireLicenseFor(LicenseScope.COMMAND_LINE);
			if (license == null || (license.getProductCode() != ProductCode.PRODUCT_6)) {
				throw new LicenseException(LICENSE_MESSAGE);
			}
		} catch (final LicenseException e) {
			throw new LicenseException(LICENSE_MESSAGE, e);
		}
	}

	/**
	 * Without a required version only a warning is logged. Otherwise only major, minor and micro
	 * are compared, so a required 1.2.3 accepts a bundle at 1.2.3.beta but rejects 1.2.4; the
	 * qualifier is never compared.
	 */
	private void checkBundleVersion(RunnerConfiguration configuration) {
		final Version requiredVersion = configuration.getRequiredVersion();
		if (requiredVersion == null) {
			RunnerPlugin.log("Invoking UML Lab Runner Application without explicit version requirement. Behavior could be different than expected. You have been warned.");
		} else {
			// Check if the requested version is the same as the
			// plugin version.
			final Bundle bundle = Platform.getBundle("com.velmetia.umllab.api");
			if (bundle == null) {
				throw new IllegalStateException("Error accessing UML Lab bundle com.velmetia.umllab.api");
			}
			final Version pluginVersion = bundle.getVersion();
			if (pluginVersion == null) {
				throw new IllegalStateException("Error determining version of UML Lab bundle com.velmetia.umllab.api");
			}
			if (!(requiredVersion.getMajor() == pluginVersion.getMajor() && requiredVersion.getMinor() == pluginVersion.getMinor() && requiredVersion.getMicro() == pluginVersion.getMicro())) {
				throw new IllegalStateException(MessageFormat.format("Version mismatch: Version ''{0}'' required, but this is UML Lab ''{1}''.", requiredVersion, pluginVersion));
			}
		}
	}

	private IFile resolveModelFile(String modelPath, RunnerConfiguration configuration, IProgressMonitor m) throws CoreException {

		final SubMonitor monitor = SubMonitor.convert(m);

		if (configuration.useExistingWorkspace()) {
			// Only accept local resources.
			final IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
			final IFile modelFile = workspaceRoot.getFile(new Path(modelPath));
			if (!modelFile.exists()) {
				final String message = MessageFormat.format("The given model file ''{0}'' is not located within the current workspace ''{1}''.", modelFile, workspaceRoot.getLocation());
				throw new IllegalArgumentException(message);
			}
			return modelFile;
		} else {
			// Resolve the model resource.
			final IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
			final Path targetModelPath = new Path(modelPath);
			// A path naming an existing workspace resource, such as /Project/model.uml, is used
			// directly with no link; any other path is treated as a file system location.
			if (workspaceRoot.exists(targetModelPath)) {
				// In case this resource also exists in this current workspace, refer to a
				// workspace's resource instead of an external one.
				return workspaceRoot.getFile(targetModelPath);
			} else {
				//	Link the files internally.
				final IFile modelFile = this.getInternalProject(monitor).getFile(MODEL_RESOURCE_NAME);

				// Deleting a linked file removes only the link from the internal project, not the
				// external file it points to.
				if (modelFile.exists()) {
					RunnerPlugin.log("Deleting a previous instance of the internal model resource ''{0}''.", modelFile);
					modelFile.delete(false, monitor);
				}
				// Without IResource.ALLOW_MISSING_LOCAL the link made below needs an existing
				// target, so a wrong model path fails there with a CoreException.
				RunnerPlugin.log("Linking model ''{0}'' to internal resource ''{1}''.", targetModelPath, modelFile);

				//	Link model and code details file
				modelFile.createLink(targetModelPath, IResource.NONE, monitor);

				final IFile codeDetailsFile = this.getInternalProject(monitor).getFile(CODE_DETAILS_RESOURCE_NAME);
				// The old code details link is removed even when the new model has no code details
				// file, so details of a previously linked model are never reused.
				if (codeDetailsFile.exists()) {
					RunnerPlugin.log("Deleting a previous instance of the internal code details resource ''{0}''.", codeDetailsFile);
					codeDetailsFile.delete(false, monitor);
				}
				final Path codeDetailsFilePath = CodeDetailsFiles.toCodeDetailsPath(targetModelPath);
				// Code details are optional: the link is made only when the derived file exists.
				if (codeDetailsFilePath.toFile().exists()) {
					RunnerPlugin.log("Linking code details of model ''{0}'' to internal resource ''{1}''.", codeDetailsFilePath, codeDetailsFile);
					//  Link external resource
					codeDetailsFile.createLink(codeDetailsFilePath, IResource.NONE, monitor);
				}

				return modelFile;
			}
		}
	}

	private void createTargetDirectoryLink(RunnerConfiguration configuration, IProgressMonitor m) throws CoreException {
		final SubMonitor monitor = SubMonitor.convert(m);

		final IFolder targetDirectory = this.getInternalProject(monitor).getFolder("generated");
		// The folder is recreated on every temporary run; force=true deletes it even when it is
		// out of sync with the file system, and for a linked folder only the link is removed.
		if (targetDirectory.exists()) {
			RunnerPlugin.log("Deleting a previous instance of the internal target directory ''{0}''.", targetDirectory);
			targetDirectory.delete(true, monitor);
		}
		final String targetDirectoryPath = configuration.getTargetDirectory();
		// The directory is made to exist before linking, since createLink with IResource.NONE
		// needs an existing location.
		this.ensureTargetDirectory(targetDirectoryPath);
		// Link to this location
		RunnerPlugin.log("Linking target directory ''{0}'' to internal resource ''{1}''.", targetDirectoryPath, targetDirectory);
		targetDirectory.createLink(new Path(targetDirectoryPath), IResource.NONE, monitor);
	}

	/**
	 * An existing path must be a folder, whose files may be overwritten; a missing path is created
	 * together with any missing parent folders.
	 */
	private void ensureTargetDirectory(String targetDirectoryPath) {
		// Ensure that the given path exists.
		final File targetDirectory = new File(targetDirectoryPath);
		if (targetDirectory.exists()) {
			if (targetDirectory.isFile()) {
				final String message = "The given target directory '" + targetDirectoryPath + "' points to a file, not to a folder.";
				throw new IllegalArgumentException(message);
			}
			RunnerPlugin.log("Using existing target directory ''{0}''. Existing files might get overridden.", targetDirectory);
		} else {
			RunnerPlugin.log("Creating target directory ''{0}''.", targetDirectory);
			targetDirectory.mkdirs();
		}
	}

	/**
	 * Creates the internal project on first use and opens it if it is closed; later calls find it
	 * and return it.
	 */
	private IProject getInternalProject(IProgressMonitor m) throws CoreException {
		final SubMonitor monitor = SubMonitor.convert(m);

		final IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		final IProject project = workspaceRoot.getProject(RunnerConfiguration.INTERNAL_PROJECT_NAME);

		if (project.exists()) {
			RunnerPlugin.log("Using existing project ''{0}''.", project);
		} else {
			RunnerPlugin.log("Creating project ''{0}'' for internal use.", project);
			project.create(monitor);
		}
		if (!project.isOpen()) {
			project.open(monitor);
		}
		return project;
	}

	@Override
	public void stop() {
		// nothing to do here
	}

}
