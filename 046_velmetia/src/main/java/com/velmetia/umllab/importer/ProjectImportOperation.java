/*
 * Imports a project described by a .project file into the workspace and sets the project as the
 * command result. Without copy, it loads the description from that file and creates the project
 * from it. With copy, it creates a project at the default location using the loaded settings, then
 * copies the source tree into it with TreeImporter. The tree comes from a directory through
 * FileTreeSource or from a jar through JarTreeSource. A project with the same name is either
 * skipped, leaving a null result, or deleted first when overwrite is set. Execution holds the
 * workspace root as its scheduling rule.
 */
package com.velmetia.umllab.importer;

import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.logging.LogMessage;
import com.velmetia.plugin.Messages;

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

/**
 * Operation to import a project.
 * 
 */
public class ProjectImportOperation extends ResultCommand<ProjectImportOperation.Parameters, IProject> {

	/**
	 * Name matched inside archives and appended to directory locations.
	 */
	public static final String PROJECT_FILE = ".project"; //$NON-NLS-1$
	public static final String JAR_SCHEME = "jar"; //$NON-NLS-1$

	/**
	 * Factory for this operation.
	 * 
	 */
	public static class Factory extends
			UmlCommand.UmlCommandFactory<ProjectImportOperation, Parameters> {

		@Override
		public ProjectImportOperation create(Parameters parameters) {
			return new ProjectImportOperation(parameters);
		}

	}

	public static class Parameters extends UmlCommand.UmlCommandArguments {

		final URI location;
		final boolean copy;
		final boolean overwrite;

		/**
		 * Imports in place: no copy and no overwrite.
		 */
		public Parameters(File location) {
			this(toProjectUri(location), false, false);
		}

		public Parameters(File location, boolean copy, boolean overwrite) {
			this(toProjectUri(location), copy, overwrite);
		}

		public Parameters(URI location, boolean copy, boolean overwrite) {
			this.location = location;
			this.copy = copy;
			this.overwrite = overwrite;
		}

		/**
		 * An existing file is taken to be the .project itself; anything else gets .project
		 * appended. For example, directory "/ws/demo" becomes "/ws/demo/.project".
		 */
		private static URI toProjectUri(File file) {
			if (file.isFile()) {
				return file.toURI();
			} else {
				return new File(file, PROJECT_FILE).toURI();
			}
		}

		/**
		 * new File(URI) accepts only hierarchical file URIs, so this does not work for jar
		 * locations.
		 */
		File getFile() {
			return new File(location);
		}
	}

	public ProjectImportOperation(Parameters argument) {
		super(Messages.ImportProjectOperation_0, argument);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {
		SubMonitor progress = SubMonitor.convert(monitor, getLabel(), 100);
		try {
			// Every failure, including a CoreException, is rethrown wrapped in an
			// ExecutionException.
			return importProject(progress);
		} catch (Exception e) {
			throw new ExecutionException("Error importing project", e);
		}
	}

	private IStatus importProject(SubMonitor progress) throws Exception {
		IProject project;
		URI location = getData().location;
		if (getData().copy) {
			TreeImporter<?> importer;
			if (isJarUri(location)) {
				JarTreeSource source = new JarTreeSource(location);
				// The folder entry that holds .project, which becomes the root of the copied tree.
				ZipEntry projectEntry = source.findProjectEntry();
				if (projectEntry == null) {
					throw new Exception("No " + PROJECT_FILE + " file found in archive " + location); //$NON-NLS-1$ //$NON-NLS-2$
				}
				StringBuilder sb = new StringBuilder();
				sb.append(location);
				// Appends the project folder's entry name to the jar URI, then .project. Spaces
				// become %20 so that new URI accepts the string. The root entry adds no name, as
				// the jar URI already ends at the archive's root.
				if (!projectEntry.equals(source.getRootEntry())) {
					sb.append((projectEntry.toString().replaceAll(" ", "%20"))); //$NON-NLS-1$
				}
				// For a location ending in "!/" and a project entry "demo/", this yields
				// "...!/demo/.project".
				sb.append(PROJECT_FILE);
				project = importFromUri(new URI(sb.toString()), progress.newChild(10));
				// The importer is built even when creation was skipped, but importAll runs only
				// when a project exists.
				importer = new TreeImporter<ZipEntry>( project, source, projectEntry);
			} else {
				project = importFromUri(location, progress.newChild(10));
				FileTreeSource source = new FileTreeSource();
				// The location names the .project file, so its parent directory is the root of the
				// tree to copy.
				File root = new File(location).getParentFile();
				importer = new TreeImporter<File>(project, source, root);
			}
			if (project != null) {
				importer.importAll(progress.newChild(1000));
			}
		} else {
			// Without copy, the .project is read straight from the local file system, and no files
			// are copied.
			IPath path = FileUtil.toPath(location);
			IProjectDescription description = ResourcesPlugin.getWorkspace().loadProjectDescription(path);
			project = createProject(description, progress);
		}
		if (project != null) {
			// Brings the workspace in sync with whatever is now on disk under the project.
			project.refreshLocal(IResource.DEPTH_INFINITE, progress.newChild(0));
		}
		setResult(project);
		return Status.OK_STATUS;
	}

	private IProject importFromUri(URI projectFile, SubMonitor progress) throws Exception {
		IProjectDescription description;
		// try-with-resources closes the stream once the description is read, for both file and jar
		// URLs.
		try (InputStream in = projectFile.toURL().openStream()) {
			description = ResourcesPlugin.getWorkspace().loadProjectDescription(in);
		}
		return createProject(description, progress);
	}

	private IProject createProject(IProjectDescription description, SubMonitor progress) throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// The project name comes from the .project contents, not from the folder name.
		String name = description.getName();
		if (getData().copy) {
			// New description at the default location, taking over the
			// settings of the loaded one
			progress.setWorkRemaining(1100);
			// newProjectDescription leaves the location unset, meaning the default workspace
			// location. Only the settings listed here carry over.
			IProjectDescription copy = workspace.newProjectDescription(name);
			copy.setBuildSpec(description.getBuildSpec());
			copy.setComment(description.getComment());
			copy.setDynamicReferences(description.getDynamicReferences());
			copy.setNatureIds(description.getNatureIds());
			copy.setReferencedProjects(description.getReferencedProjects());
			description = copy;
		}

		final IProject project = workspace.getRoot().getProject(name);
		if (project.exists()) {
			if (!getData().overwrite) {
				String message = String.format("Project '%s' already exists in the workspace, skipping import.",name);
				this.getContext().log3(LogMessage.Severity.ERROR, message);
				// A null return leaves no project to copy or refresh, and the command result
				// becomes null.
				return null;
			}
			String message = String.format("Project '%s' already exists in the workspace, deleting it.", name);
			this.getContext().log3(LogMessage.Severity.WARNING, message);
			project.delete(false, progress.newChild(100));
		}
		project.create(description, progress.newChild(30));
		// The project must be created and opened before TreeImporter can add folders and files to
		// it.
		project.open(0, progress.newChild(70));
		return project;
	}

	private boolean isJarUri(URI uri) {
		return uri.toString().startsWith("jar"); //$NON-NLS-1$
	}

	@Override
	protected AccessMode defaultAccessMode() {
		return AccessMode.NONE;
	}

	@Override
	public ISchedulingRule getSchedulingRule() throws CoreException {
		// Locks the whole workspace root, which covers creating and deleting projects.
		return ResourcesPlugin.getWorkspace().getRoot();
	}

}
