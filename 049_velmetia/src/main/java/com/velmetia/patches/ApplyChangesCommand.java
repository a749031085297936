/*
 * Writes a collection of code differences to workspace files inside one workspace run. It deletes
 * each file whose difference has no new text and writes or creates the others, recording each in
 * the package's code–model mapping, passing Java sources to CompilationUnitWriter and notifying
 * the editor handler. Afterwards it saves the mapping once, refreshes trace-link timestamps and
 * reports the files to the code writing manager. The static helpers create missing files and
 * folders, reusing ones that differ only in letter case on case-insensitive file systems.
 */
package com.velmetia.patches;

import com.velmetia.obf.codegen.core.CodeWritingManager;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.codegen.core.GenerationResult;
import com.velmetia.obf.source.CompilationUnitWriter;
import com.velmetia.obf.diff.Difference;
import com.velmetia.obf.mapping.CodeModelMapping;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.umllab.operation.UmlCommand;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.uml2.uml.Package;

/**
 * Applies changes to code.
 */
public class ApplyChangesCommand extends
		UmlCommand<ApplyChangesCommand.ApplyChangesInput> {

	public interface ListenerProvider {

		ChangeListener getCallback();

	}

	public static class ApplyChangesCommandFactory extends
			UmlCommandFactory<ApplyChangesCommand, ApplyChangesCommand.ApplyChangesInput> {
		@Override
		public ApplyChangesCommand create(ApplyChangesInput input) {
			return new ApplyChangesCommand(input);
		}
	}

	protected ApplyChangesCommand(ApplyChangesInput input) {
		super("Apply changes to code", input);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException, CoreException {
		final Collection<Difference> fileChanges = getData().fileChanges;

		// Collects each distinct file once, in first-seen order, before anything is written. This
		// set keeps the handles as given in the differences, deleted files included, and is what
		// firePostGenerateFiles receives at the end.
		final Set<IFile> changedFiles = new LinkedHashSet<IFile>(
				fileChanges.size());

		for (Difference change : fileChanges) {
			changedFiles.add(change.getFile());
		}

		// The listener is initialized once before the loop; when the plugin has no editor handler,
		// no callbacks are made.
		final ChangeListener listener = CodegenPlugin.getDefault()
				.getEditorHandler();
		if (listener != null) {
			listener.initialize(ErrorReporter.getDefault());
		}

		// Gathers one OK entry per difference plus an ERROR entry for each failed delete, and is
		// returned as the command's status.
		final MultiStatus result = new MultiStatus("com.velmetia.codegen",
				42, "Apply changes to code", null);

		// All writes, deletes and mapping updates run as one workspace operation; AVOID_UPDATE
		// lets the workspace hold back resource change notifications meanwhile.
		ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
			@Override
			public void run(IProgressMonitor subMonitor) throws CoreException {
				SubMonitor progress = SubMonitor.convert(subMonitor,
						fileChanges.size());
				progress.setTaskName("Apply changes to code");

				Package p = getData().modelPackage;
				CodeWritingManager cwm = CodegenPlugin.getDefault()
						.getCodeWritingManager();
				CodeModelMapping codeModelMapping = cwm.getInfos(p);

				for (Difference change : fileChanges) {
					IFile changedFile = change.getFile();
					progress.subTask("Apply changes to file '" + changedFile
							+ "'");

					String newText = change.getNewText();
					// A null new text means the file is to be removed. Its mapping entry is
					// dropped before the delete is tried, so the entry is gone even if the delete
					// fails.
					if (newText == null) {
						// no new text: the file is deleted
						codeModelMapping.removeFile(changedFile);
						try {
							// force is false, so a file out of sync with the file system fails
							// here; keepHistory is true, so the old contents go to local history.
							changedFile.delete(false, true, progress);
						} catch (CoreException e) {
							// A failed delete is recorded but does not stop the loop, and the OK
							// entry below is still added for this file.
							result.add(new Status(IStatus.ERROR,
									"com.velmetia.codegen",
									"Failed to delete file '" + changedFile
											+ "'", e));
						}
					} else {
						// writeFile may hand back a different handle, such as the same name under
						// a folder that exists with other letter case. The mapping and listener
						// therefore use the file actually written. getBytes uses the platform
						// default charset.
						changedFile = writeFile(changedFile, newText.getBytes(),
								progress);
						codeModelMapping.recordFile(changedFile);

						IJavaElement javaElement = JavaCore
								.create(changedFile);
						if (javaElement instanceof ICompilationUnit) {
							CompilationUnitWriter.writeSource(
									(ICompilationUnit) javaElement, newText,
									ErrorReporter.getDefault());
						}

						if (listener != null) {
							listener.onFileWritten(newText, changedFile);
						}
					}
					result.add(new Status(IStatus.OK, "com.velmetia.codegen",
							"Applied changes to file '" + changedFile + "'"));
					progress.worked(1);
				}
				codeModelMapping.save(false, true);
				updateTimestamps(getData().modelPackage, getData().traceLinks, progress);

				cwm.firePostGenerateFiles(p, false, changedFiles);
				progress.done();
			}
		}, null, IWorkspace.AVOID_UPDATE, monitor);

		return result;
	}

	/**
	 * Merges the timestamp maps of all trace links, a later link overwriting an earlier one for
	 * the same file. For each file it stores the current modification stamp with that timestamp in
	 * the mapping, then touches the file. An empty map does nothing, and a CoreException for one
	 * file does not stop the rest.
	 */
	private void updateTimestamps(Package modelPackage,
			List<GenerationResult> traceLinks, IProgressMonitor monitor) {
		Map<IFile, Long> timestamps = new LinkedHashMap<IFile, Long>();

		for (GenerationResult traceLink : traceLinks) {
			timestamps.putAll(traceLink.getTimestamps());
		}
		if (timestamps.isEmpty()) {
			return;
		}
		CodeWritingManager cwm = CodegenPlugin.getDefault().getCodeWritingManager();
		CodeModelMapping codeModelMapping = cwm.getInfos(modelPackage);

		for (java.util.Map.Entry<IFile, Long> entry : timestamps.entrySet()) {
			IFile file = entry.getKey();
			Long timestamp = entry.getValue();
			try {
				codeModelMapping.putEntry(file, Long.valueOf(file.getModificationStamp()), timestamp, true);
				file.touch(monitor);
			} catch (CoreException e) {
				// ignore;
			}
		}
	}

	/**
	 * Returns the handle actually written, or null after logging a CoreException. An existing
	 * file, or one found under another letter case, gets setContents. Otherwise parent folders are
	 * prepared first and the file is created there.
	 */
	public static IFile writeFile(IFile file, byte[] buffer, IProgressMonitor monitor) {
		InputStream is = null;
		boolean needsCreate = false;
		boolean causeException = false;
		try {
			needsCreate = !ensureFileExists(file, monitor);

			is = new ByteArrayInputStream(buffer);
			if (needsCreate) {
				// prepare the parent containers first; they may already exist
				// with a different case
				file = prepareFile(file, true, false, monitor);
				// The prepared handle can sit in a differently cased existing folder where the
				// file may already be present, so existence is checked again.
				if (ensureFileExists(file, monitor)) {
					needsCreate = false;
				}
			}
			if (needsCreate) {
				file.create(is, false, monitor);
			} else {
				file.setContents(is, false, true, monitor);
			}

			return file;
		} catch (CoreException e) {
			causeException = true;
			ErrorReporter.getInstance().log(ErrorCategory.ERROR, "Error generating code: " + e.getMessage(), e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				causeException = true;
				ErrorReporter.getInstance().log(ErrorCategory.ERROR, "Error generating code: " + e.getMessage(), e);
			}
		}

		// Only the CoreException path reaches here, since a successful write returns inside the
		// try, so the caller gets null after the error is logged.
		if (causeException) {
			return null;
		}
		return file;
	}

	/**
	 * True when the file exists or, on a case-insensitive file system, when a sibling differing
	 * only in case was moved onto the requested path. For example, a request for Foo.java with
	 * foo.java on disk moves foo.java to Foo.java and returns true.
	 */
	private static boolean ensureFileExists(IFile file, IProgressMonitor monitor)
			throws CoreException {
		if (file.exists()) {
			return true;
		}

		if (!EFS.getLocalFileSystem().isCaseSensitive()) {
			// search for existing file with different lower/uppercase
			IFile variant = findCaseVariant(file);
			if (variant != null) {
				variant.move(file.getFullPath(), false, monitor);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns null for null and the same handle when the parent needs no change. Otherwise it
	 * returns a handle with the same name in the container prepareContainer chose:
	 * src/Model/A.java with an existing folder src/model gives src/model/A.java.
	 */
	public static IFile prepareFile(IFile file, boolean createIfNecessary, boolean force,
			IProgressMonitor monitor) throws CoreException {
		if (file == null) {
			return null;
		}
		IContainer container = file.getParent();
		IContainer preparedContainer = prepareContainer(file,
				createIfNecessary, force, monitor);

		if (preparedContainer == container) {
			return file;
		}

		IPath newPath = new Path(file.getName());
		return preparedContainer.getFile(newPath);
	}

	/**
	 * Recurses up through parent folders to the project; if an ancestor is replaced by a case
	 * variant, the requested folder's handle is rebuilt under it. A container comes back as an
	 * existing case variant, or as itself, created first if asked. A file comes back as its
	 * prepared parent.
	 */
	private static IContainer prepareContainer(IResource resource,
			boolean createIfNecessary, boolean force, IProgressMonitor monitor)
			throws CoreException {
		IResource requestedResource = resource;
		IContainer currentParent = resource.getParent();
		if (currentParent instanceof IFolder) {
			if (createIfNecessary) {
				currentParent.refreshLocal(IResource.DEPTH_ONE, monitor);
			}
			IContainer preparedParent = prepareContainer(currentParent,
					createIfNecessary, force, monitor);
			if (currentParent != preparedParent) { // the parent of resource was
													// modified
				if (preparedParent instanceof IFolder
						&& requestedResource instanceof IFolder) {
					requestedResource = ((IFolder) preparedParent)
							.getFolder(requestedResource.getName());
				}
				currentParent = preparedParent;
			}
		} else if (currentParent instanceof IProject) {
			if (createIfNecessary) {
				currentParent.refreshLocal(IResource.DEPTH_ONE, monitor);
			}
			IContainer preparedParent = prepareContainer(currentParent,
					createIfNecessary, force, monitor);
			if (currentParent != preparedParent) { // the parent of resource was
													// modified
				if (preparedParent instanceof IProject
						&& requestedResource instanceof IFolder) {
					requestedResource = ((IProject) preparedParent)
							.getFolder(requestedResource.getName());
				}
				currentParent = preparedParent;
			}
		}

		if (requestedResource instanceof IContainer) {
			// With createIfNecessary false, a missing folder is only examined when its parent
			// exists, and is never created.
			if (createIfNecessary || currentParent.exists()) {
				// the containers must only be created if requested
				if (!requestedResource.exists()) {
					if (!EFS.getLocalFileSystem().isCaseSensitive()) {
						// search for existing file with different
						// lower/uppercase
						for (IResource existingResource : currentParent
								.members(IResource.FOLDER)) {
							String existingResourcePath = existingResource
									.getName();
							String requestedResourcePath = requestedResource
									.getName();
							if (existingResourcePath
									.equalsIgnoreCase(requestedResourcePath)
									&& !existingResourcePath
											.equals(requestedResourcePath)) {
								// The existing folder is returned instead of creating the
								// requested one; callers rebuild child handles under it.
								return (IContainer) existingResource;
							}
						}
					}

					if (createIfNecessary) {
						if (requestedResource instanceof IFolder) {
							((IFolder) requestedResource).create(force, true,
									monitor);
						} else if (requestedResource instanceof IProject) {
							IProject project = (IProject) requestedResource;
							project.create(monitor);
							project.open(monitor);
						}
					}
				}
			}
			return (IContainer) requestedResource;
		} else if (requestedResource instanceof IContainer) {
			return (IContainer) requestedResource;
		} else {
			return currentParent;
		}
	}

	/**
	 * Returns the first file in an existing parent whose name matches ignoring case but not
	 * exactly, or null. An exact match is excluded because ensureFileExists has already found the
	 * file missing.
	 */
	private static IFile findCaseVariant(IFile file) throws CoreException {
		String filename = file.getName();
		IContainer container = file.getParent();
		if (!container.exists()) {
			return null;
		}
		for (IResource resource : container.members(IResource.FILE)) {
			String resourceFilename = resource.getName();
			if (resourceFilename.equalsIgnoreCase(filename)
					&& !resourceFilename.equals(filename)) {
				return (IFile) resource;
			}
		}
		return null;
	}

	public interface ChangeListener {

		void initialize(ErrorReporter errorReporter);

		void onFileWritten(String codeText, IFile file);
	}

	public static class ApplyChangesInput extends UmlCommandArguments {

		private final Package modelPackage;
		private final Collection<Difference> fileChanges;
		private final List<GenerationResult> traceLinks;

		public ApplyChangesInput(Package modelPackage,
				List<GenerationResult> traceLinks, Collection<Difference> fileChanges) {
			this.modelPackage = modelPackage;
			this.traceLinks = traceLinks;
			this.fileChanges = fileChanges;
		}

	}

	@Override
	protected AccessMode defaultAccessMode() {
		return AccessMode.NONE;
	}

}
