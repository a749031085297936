/*
 * Creates a workspace project from a .project description, either in place or by copying a tree of
 * files into a new project. With the archive flag, a jar URI is read through ZipTreeProvider,
 * which finds the folder holding the shallowest .project, while any other URI is taken as a
 * .project file whose parent folder is copied through FileTreeProvider; in both cases the project
 * is created first and TreeImporter then fills it. Without the flag, the description is loaded
 * from the file and the project created directly. The created project, or null when a same-named
 * project blocked it, becomes the command result.
 */
package com.velmetia.obf.importing;

import com.velmetia.logging.LogMessage;
import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.UmlCommand;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.zip.ZipEntry;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.internal.utils.FileUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

public class ImportProjectOperation extends ResultCommand<ImportProjectOperation.ImportProjectData, IProject> {

	public static class ImportProjectFactory extends UmlCommand.UmlCommandFactory<ImportProjectOperation, ImportProjectData> {
		@Override
		public ImportProjectOperation create(ImportProjectData inputData) {
			return new ImportProjectOperation(inputData);
		}
	}

	public static class ImportProjectData extends UmlCommand.UmlCommandArguments {

		/**
		 * The File constructors always make this a .project file URI; URI callers may pass a jar
		 * URI instead, which doImport recognises by its prefix.
		 */
		final URI location;
		final boolean fromArchive;
		final boolean overwrite;

		public ImportProjectData(File location) {
			this(location, false, false);
		}

		public ImportProjectData(File location, boolean fromArchive, boolean overwrite) {
			this(toProjectUri(location), fromArchive, overwrite);
		}

		public ImportProjectData(URI location, boolean fromArchive, boolean overwrite) {
			this.location = location;
			this.fromArchive = fromArchive;
			this.overwrite = overwrite;
		}

		/**
		 * A selected file is used as is; a folder gets .project appended, e.g. folder /ws/demo
		 * becomes /ws/demo/.project.
		 */
		private static URI toProjectUri(File selectedFileOrFolder) {
			if (selectedFileOrFolder.isFile())
				return selectedFileOrFolder.toURI();
			else
				return new File(selectedFileOrFolder, PROJECT_FILE_NAME).toURI();
		}

		File asFile() {
			return new File(location);
		}
	}

	public static final String PROJECT_FILE_NAME = ".project";
	public static final String JAR_EXTENSION = "jar";

	public ImportProjectOperation(ImportProjectData data) {
		super(UmlLabMessages.ImportProjectOperation_0, data);
	}

	/* =========== UmlCommand implementation ============================== */

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {
		SubMonitor m = SubMonitor.convert(monitor, getLabel(), 100);
		try {
			// Any failure, CoreException included, leaves as an ExecutionException with the cause
			// attached.
			return doImport(m);
		} catch (Exception ex) {
			throw new ExecutionException("Error importing project", ex);
		}
	}

	private IStatus doImport(SubMonitor progressMonitor) throws Exception {
		URI location = getData().location;
		IProject target;
		if (getData().fromArchive) {
			TreeImporter<?> importer;
			if (isJarUri(location)) {
				ZipTreeProvider provider = new ZipTreeProvider(location);
				ZipEntry projectEntry = provider.findProjectEntry();
				// Points at the .project inside the folder found by the breadth-first search;
				// spaces in the entry path are escaped as %20 so the URI still parses. The root
				// entry adds no name, as the jar URI already ends at the archive's root.
				target = importFromUri(new URI(location + (projectEntry.equals(provider.getRoot()) ? "" : projectEntry.toString().replaceAll(" ", "%20")) + PROJECT_FILE_NAME), progressMonitor.newChild(10));
				importer = new TreeImporter<ZipEntry>(target, provider, projectEntry);
			} else {
				target = importFromUri(location, progressMonitor.newChild(10));
				FileTreeProvider provider = new FileTreeProvider();
				File selectedFile = new File(location);
				// The tree is rooted at the folder holding the .project, so its contents land
				// directly under the project rather than in an extra folder.
				importer = new TreeImporter<File>(target, provider, selectedFile.getParentFile());
			}
			// A null target means createProject refused an existing project, so nothing is copied
			// into it.
			if (target != null)
				importer.importAll(progressMonitor.newChild(1000));
		} else {
			// This branch keeps the loaded description unchanged instead of rebuilding it as the
			// archive branch does.
			IPath projectFile = FileUtil.toPath(location);
			IProjectDescription description = ResourcesPlugin.getWorkspace().loadProjectDescription(projectFile);
			target = createProject(description, progressMonitor);
		}

		if (target != null)
			target.refreshLocal(IResource.DEPTH_INFINITE, progressMonitor.newChild(0));
		setResult(target);
		return Status.OK_STATUS;
	}

	private IProject importFromUri(URI location, SubMonitor progressMonitor) throws Exception {
		IProjectDescription description;
		// The stream is closed before createProject runs; URL.openStream serves both file and jar
		// URIs here.
		try (InputStream stream = location.toURL().openStream()) {
			description = ResourcesPlugin.getWorkspace().loadProjectDescription(stream);
		}
		return createProject(description, progressMonitor);
	}

	private IProject createProject(IProjectDescription projectDescription, SubMonitor progressMonitor) throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		String name = projectDescription.getName();
		// For copied imports only name, build spec, comment, references and natures are carried
		// over; any other setting of the loaded description is not set on the new one.
		if (getData().fromArchive) {
			progressMonitor.setWorkRemaining(1100);

			IProjectDescription newProjectDescription = workspace.newProjectDescription(name);
			newProjectDescription.setBuildSpec(projectDescription.getBuildSpec());
			newProjectDescription.setComment(projectDescription.getComment());
			newProjectDescription.setDynamicReferences(projectDescription.getDynamicReferences());
			newProjectDescription.setNatureIds(projectDescription.getNatureIds());
			newProjectDescription.setReferencedProjects(projectDescription.getReferencedProjects());
			projectDescription = newProjectDescription;
		}

		IProject target = workspace.getRoot().getProject(name);
		if (target.exists()) {
			if (getData().overwrite) {
				String warning = String.format("Project '%s' already exists in the workspace, deleting it.", name);
				getContext().log3(LogMessage.Severity.WARNING, warning);
				// The first argument false requests a delete that is not forced before the project
				// is recreated under the same name.
				target.delete(false, progressMonitor.newChild(100));
			} else {
				String error = String.format("Project '%s' already exists in the workspace, skipping import.", name);
				getContext().log3(LogMessage.Severity.ERROR, error);
				// Returning null instead of throwing lets the command finish with OK status and a
				// null result; the error reaches only the log.
				return null;
			}
		}
		target.create(projectDescription, progressMonitor.newChild(30));
		target.open(IResource.NONE, progressMonitor.newChild(70));
		return target;
	}

	private boolean isJarUri(URI location) {
		// Matches on the prefix of the whole URI string, e.g. jar:file:/tmp/demo.zip!/ qualifies
		// because it begins with the jar scheme.
		return location.toString().startsWith(JAR_EXTENSION);
	}

	@Override
	protected UmlCommand.AccessMode defaultAccessMode() {
		return UmlCommand.AccessMode.NONE;
	}

	@Override
	public ISchedulingRule getSchedulingRule() throws CoreException {
		// Locks the whole workspace root, since creating, deleting and refreshing a project all
		// change the root's children.
		return ResourcesPlugin.getWorkspace().getRoot();
	}
}
