/*
 * Reloads a model package's persisted code details as a restore command and decides which source
 * files still need reverse engineering. doExecute clears the registry on a forced load and stops
 * early when no layout URI exists. It then gathers new, deleted and changed files according to
 * three preference flags and wraps them in ResourceChanges. When the model is up to date only the
 * layout is restored. Otherwise a round-trip job is scheduled for the pending files, missing
 * checksums are recomputed in a background job, and, under a reverse-engineering license,
 * restoreWithDiff compares the restored model against the files.
 */
package com.velmetia.obf.reverse.persistence;

import com.velmetia.codegen.util.ChecksumUtil;
import com.velmetia.obf.comparison.ModelComparison;
import com.velmetia.obf.details.DetailOptions;
import com.velmetia.obf.diff.FileDifference;
import com.velmetia.obf.filestate.FileContent;
import com.velmetia.obf.filestate.ModelWriter;
import com.velmetia.licensing.LicenseScope;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.commands.AbstractOperation;
import com.velmetia.obf.commands.AbstractCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.obf.jobs.JobScheduler;
import com.velmetia.obf.layout.LayoutRestoreJob;
import com.velmetia.obf.layout.LayoutUtil;
import com.velmetia.obf.platform.FileUtil;
import com.velmetia.obf.platform.PluginRegistry;
import com.velmetia.obf.progress.ProgressContext;
import com.velmetia.obf.project.ProjectFiles;
import com.velmetia.obf.registry.ModelRegistry;
import com.velmetia.obf.registry.ModelStorage;
import com.velmetia.obf.report.LogEntry.MessageSeverity;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.codegen.jobs.RoundTripOperation;
import com.velmetia.obf.scm.ScmFolders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.emf.common.util.URI;
import org.eclipse.uml2.uml.Package;

public class RestoreCodeDetailsJob extends AbstractCommand<RestoreCodeDetailsJob.RestoreRequest> {

	/**
	 * This one shared status is returned on every normal exit of doExecute, including the early
	 * ones.
	 */
	private static final Status OK_STATUS = new Status(IStatus.OK, "com.velmetia.codegen.reverse", //$NON-NLS-1$
			"Finished loading of persistent data."); //$NON-NLS-1$

	public static class RestoreJobFactory extends AbstractCommand.CommandParamsBase<RestoreCodeDetailsJob, RestoreRequest> {
		
		@Override
		public RestoreCodeDetailsJob create(RestoreRequest request) {
			// The job name is built from the package name, so the request's package must not be
			// null.
			return new RestoreCodeDetailsJob("Loading code details of model '" + request.modelPackage.getName() + "'", request); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * The request carries the package to restore and whether the load is forced. Both are fixed at
	 * construction.
	 */
	public static class RestoreRequest extends AbstractCommand.CommandParams {
		private final Package modelPackage;
		private final boolean forced;
		
		public RestoreRequest(Package modelPackage, boolean forced) {
			this.modelPackage = modelPackage;
			this.forced = forced;
		}
		
		public Package getPackage() {
			return modelPackage;
		}
		
		public boolean isForced() {
			return forced;
		}
	}

	protected RestoreCodeDetailsJob(String jobName, RestoreRequest request) {
		super(jobName, request);
	}

	protected AbstractCommand.CommandKind getKind() {
		return AbstractCommand.CommandKind.RESTORE;
	}

	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable adaptable) throws ExecutionException, CoreException {
		Package modelPackage = getParams().getPackage();
		boolean forced = getParams().isForced();
		getErrorReporter().log(MessageSeverity.STATUS, String.format("Restoring persistent data of model '%s'.", modelPackage.getQualifiedName())); //$NON-NLS-1$

		// Clear the model registry for a forced model load.
		ModelRegistry modelRegistry = ModelRegistry.getInstance();
		if (forced) {
			modelRegistry.clear(getErrorReporter(), monitor);
		}


		URI layoutUri = LayoutUtil.getLayoutUri(modelPackage);
		// Without a layout URI nothing further happens: no changes are computed, no checksums are
		// restored and no diff is run.
		if (layoutUri == null) {
			return OK_STATUS;
		}
		
		ModelStorage storage = modelRegistry.getStorage();
		IEclipsePreferences preferences = ReversePlugin.getInstance().getPreferences(modelPackage);

		// Determine the resources to be processed
		ModelWriter writer = storage.getWriter(modelPackage);
		// The keys of this map are the files the writer already stores. They become the loaded set
		// passed to ResourceChanges, and the deleted and changed scans examine them.
		final Map<IFile, FileContent> contents = writer.getEntries();
		
		Collection<IFile> newFiles;
		// Project files are filtered through ScmFolders, copied into an ordered set that drops
		// duplicates, and reduced by the stored files. The preference defaults to false.
		if (preferences.getBoolean("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerNewFiles", //$NON-NLS-1$
				false)) {
			Collection<IFile> files = ProjectFiles.getFiles(modelPackage);
			newFiles = new LinkedHashSet<IFile>(ScmFolders.filter(files, true));
			
			// filter out already loaded files
			newFiles.removeAll(contents.keySet());
		}
		else {
			newFiles = Collections.emptyList();
		}
		
		Collection<IFile> deletedFiles;
		if (preferences.getBoolean("com.velmetia.codegen.reverse.roundtrip.RemoveDeletedFiles", false) //$NON-NLS-1$
				&& !contents.isEmpty()) {
			deletedFiles = new LinkedHashSet<IFile>();
			for (IFile fileHandle : contents.keySet()) {
				// A stored file counts as deleted when its workspace handle no longer exists.
				if (!fileHandle.exists()) {
					deletedFiles.add(fileHandle);
				}
			}
		}
		else {
			deletedFiles = Collections.emptyList();
		}

		Collection<IFile> changedFiles;
		if (preferences.getBoolean("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerChangedFiles", false) //$NON-NLS-1$
				&& !contents.isEmpty()) {
			changedFiles = new LinkedHashSet<IFile>();
			for (Map.Entry<IFile, FileContent> entry : contents.entrySet()) {
				IFile fileHandle = entry.getKey();
				// Checking exists first keeps deleted files out of the changed set. The
				// FileContent entry compares its recorded state with the file.
				if (fileHandle.exists() && entry.getValue().isModified(fileHandle)) {
					changedFiles.add(fileHandle);
				}
			}
		}
		else {
			changedFiles = Collections.emptyList();
		}
		
		// The ResourceChanges object receives the stored file set, then the changed, new and
		// deleted collections, in that order.
		final ResourceChanges changes = new ResourceChanges(modelPackage, contents.keySet(), changedFiles, newFiles, deletedFiles);
		// When the model is up to date, only the layout is restored, and only from an existing
		// local copy. No reverse engineering, checksum restore or diff is run.
		if (isUpToDate(writer, changes)) {
			URI modelUri = getLocalCopyUri(modelPackage);
			if (modelUri != null) {
				OperationExecutor.getInstance().executeOperation(new LayoutRestoreJob.Context(modelUri, modelPackage), monitor);
			}
			return OK_STATUS;
		}
		
		// Reverse engineer the pending source files
		if (!changes.isEmpty()) {

			Runnable loadNewFiles = new Runnable() {
				@Override
				public void run() {
					// The files to load are read only when the runnable runs. One round-trip job
					// is scheduled for all of them, and none when the set is empty.
					Collection<IFile> paths = changes.getResourcesToLoad();
					if (!paths.isEmpty()) {
						final List<URI> newFileLocations = ResourceUtil.toUris(paths);
						RoundTripOperation.RoundTripInput input = new RoundTripOperation.RoundTripInput(
								modelPackage, newFileLocations);
						JobScheduler.schedule(ReversePlugin.getInstance(), input);
					}
				}
			};
			ModelRefresher userFeedback = ReversePlugin.getInstance().getUserFeedback();
			if (userFeedback != null) {
				userFeedback.execute(changes, loadNewFiles);
			}
			else {
				// Without a user-feedback handler the load runs at once on this thread.
				loadNewFiles.run();
			}
		}

		// The checksum restore runs whether or not any changes were found.
		if (writer.hasMissingChecksums()) {
			restoreChecksums(writer, changes);
		}

		if (UmlLabPlugin.getInstance().getSharedState().isLicensed(LicenseScope.REVERSE_ENGINEERING)) {
			restoreWithDiff(modelPackage, changes, monitor);
		}
		
		return OK_STATUS;
	}

	/**
	 * @return true if nothing needs to be loaded
	 */
	private boolean isUpToDate(ModelWriter writer, ResourceChanges changes) {
		if (!writer.isComplete()) {
			return false;
		}
		Collection<IFile> loadedFiles = changes.getLoadedResources();
		if (changes.getChangedResources().isEmpty() && changes.getDeletedResources().isEmpty()
			&& !loadedFiles.isEmpty() && loadedFiles.size() == changes.getAllResources().size()) {
			return true;
		}
		return false;
	}

	private void restoreWithDiff(final Package modelPackage, final ResourceChanges changes,
			IProgressMonitor monitor) throws OperationExecutor.OperationException {

		// 1. Load model details
		URI modelUri = getLocalCopyUri(modelPackage);
		// If no usable local copy exists, the layout URI is used instead.
		if (modelUri == null) {
			modelUri = LayoutUtil.getLayoutUri(modelPackage);
		}
		OperationExecutor jobRunner = OperationExecutor.getInstance();
		LayoutRestoreJob result = (LayoutRestoreJob) jobRunner.executeOperation(new LayoutRestoreJob.Context(modelUri, modelPackage), monitor);

		// A null version number sends the flow to restoreChangedFiles instead of the comparison.
		Integer versionNumber = (Integer) result.getResult();
		
		// 2. Compare loaded model(s) with model elements
		if (versionNumber != null) {
			// The files to compare are all minus loaded minus changed. For example, all {A,B,C},
			// loaded {A} and changed {B} leave {C}.
			Collection<IFile> restoredFiles = new LinkedHashSet<IFile>(changes.getAllResources());
			restoredFiles.removeAll(changes.getLoadedResources());
			restoredFiles.removeAll(changes.getChangedResources());
			
			if (!restoredFiles.isEmpty()) {
				List<URI> uris = ResourceUtil.toUris(restoredFiles);
				ModelComparison.ComparisonInput input = new ModelComparison.ComparisonInput(modelPackage,
						new ProgressContext(), uris, null, false);
				jobRunner.executeOperation(input, monitor);
			}
		}
		else {
			restoreChangedFiles(modelPackage, changes, monitor);
		}
	}

	/**
	 * Returns null when no local copy is configured or its file is missing. Otherwise it returns a
	 * file URI built from the copy's absolute file-system path.
	 */
	private URI getLocalCopyUri(Package modelPackage) {
		if (!LayoutUtil.hasLocalCopy(modelPackage)) {
			return null;
		}
		
		IFile localCopy = LayoutUtil.getLocalCopy(modelPackage);
		if (localCopy.exists()) {
			URI modelUri = URI.createFileURI(FileUtil.toFile(localCopy).getAbsolutePath());
			ErrorReporter.getInstance().log(MessageSeverity.INFO,
					"Restore Code Details: Using local copy '" + localCopy + "'."); //$NON-NLS-1$//$NON-NLS-2$
			return modelUri;
		}
		return null;
	}

	private void restoreChangedFiles(final Package modelPackage, final ResourceChanges changes,
			IProgressMonitor monitor) {
		// The candidate files are all resources minus those already queued to load. If nothing
		// remains, no runnable is created.
		LinkedHashSet<IFile> changedFiles = new LinkedHashSet<IFile>(changes.getAllResources());
		changedFiles.removeAll(changes.getResourcesToLoad());
		if (changedFiles.isEmpty()) {
			return;
		}
		
		Runnable loadChangedFiles = new Runnable() {
			@Override
			public void run() {
				// DetailsMode makes the comparison run at DetailLevel.ALL.
				ModelComparison.ComparisonInput input = new ModelComparison.ComparisonInput(
						modelPackage, new DetailsMode(),
						ResourceUtil.toUris(changedFiles),
						Collections.<URI>emptyList(),  false);
				
				OperationExecutor jobRunner = OperationExecutor.getInstance();
				try {
					AbstractOperation operation = (AbstractOperation) jobRunner.executeOperation(input, monitor);
					
					ModelComparison.ComparisonResult roundTripResult = (ModelComparison.ComparisonResult) operation.getResult();
					List<FileDifference> differences = roundTripResult.getDifferences();
					List<IFile> changedPaths = new ArrayList<IFile>(differences.size());
					for (FileDifference diffElement : differences) {
						IFile ifile = diffElement.getFile();
						// Files that are no longer accessible are left out, so the round-trip job
						// only receives workspace files it can read.
						if (ifile.isAccessible()) {
							changedPaths.add(ifile);
						}
					}

					if (!changedPaths.isEmpty()) {
						// One job for all resources
						List<URI> fileLocations = ResourceUtil.toUris(changedPaths);
						RoundTripOperation.RoundTripInput reverseInput = new RoundTripOperation.RoundTripInput(
								modelPackage, fileLocations);
						JobScheduler.schedule(ReversePlugin.getInstance(), reverseInput);
					}
				}
				catch (OperationExecutor.OperationException e) {
					RestoreCodeDetailsJob.this.getErrorReporter().log(MessageSeverity.ERROR, e.getMessage(), e);
				}
			}
		};

		ModelRefresher userFeedback = ReversePlugin.getInstance().getUserFeedback();
		if (userFeedback != null) {
			userFeedback.execute(loadChangedFiles);
		}
		else {
			loadChangedFiles.run();
		}
	}

	/**
	 * Checksums are recomputed only for stored files that are neither loaded nor changed. If none
	 * remain, no job is scheduled.
	 */
	private void restoreChecksums(ModelWriter writer, ResourceChanges changes) {
		final Map<IFile, FileContent> contents = writer.getEntries();
		final Collection<IFile> filesToSync = new LinkedHashSet<IFile>(contents.keySet());
		filesToSync.removeAll(changes.getLoadedResources());
		filesToSync.removeAll(changes.getChangedResources());
		if (filesToSync.isEmpty()) {
			return;
		}

		Job job = new PluginRegistry(ReversePlugin.getInstance(), "Restore Checksums") { //$NON-NLS-1$
			protected IStatus run(IProgressMonitor runMonitor) {
				// One CRC32 instance and one 4096-byte buffer are reused for every file in the
				// loop.
				CRC32 crc32 = new CRC32();
				byte[] buffer = new byte[4096];
				for (IFile ifile : filesToSync) {
					try {
						FileContent fileContent = contents.get(ifile);
						// -1 marks a checksum that has not been calculated yet
						if (fileContent.getChecksum() == -1L) {
							long newChecksum = ChecksumUtil.computeChecksum(ifile.getContents(), buffer, crc32);
							
							// The update keeps the stored timestamp and sync flag and replaces
							// only the checksum.
							writer.update(ifile, fileContent.getTimestamp(), newChecksum,
									fileContent.isInSync());
						}
					} catch (CoreException e) {
						// A read failure on one file is logged and the loop moves on to the next
						// file.
						RestoreCodeDetailsJob.this.getErrorReporter().log(MessageSeverity.ERROR, "Error updating checksum.", e); //$NON-NLS-1$
					}
				}
				// The writer is saved after the loop even if some files failed.
				writer.save(false, true);
				return new Status(IStatus.OK, "com.velmetia.codegen", "Finished restoring checksums."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		};
		job.schedule();
	}

	private final class DetailsMode extends ProgressContext {

		public DetailOptions.DetailLevel getDetailLevel() {
			return DetailOptions.DetailLevel.ALL;
		}
		
	}
}
