package com.velmetia.adapters;

import com.velmetia.codegen.util.Checksums;
import com.velmetia.obf.changes.TemplateChangeDetails;
import com.velmetia.obf.changes.TemplateChange;
import com.velmetia.obf.consistency.ConsistencyChecker;
import com.velmetia.obf.constraints.ResourceFilter;
import com.velmetia.layout.CodeDetailsFiles;
import com.velmetia.layout.RestoreLayoutCommand;
import com.velmetia.obf.operations.AbstractCommand;
import com.velmetia.obf.operations.AbstractOperation;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.obf.operations.RoundTripRunner;
import com.velmetia.obf.parsing.ElementResolver;
import com.velmetia.obf.persistence.FileStamp;
import com.velmetia.obf.persistence.CodeModelMapping;
import com.velmetia.licensing.LicenseScope;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.results.ConsistencyResult;
import com.velmetia.obf.roundtrip.ModelRoundTripOperation;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.codegen.core.CodeWritingManager;
import com.velmetia.obf.workspace.BackgroundJob;
import com.velmetia.obf.workspace.FileLocations;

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

/**
 * A command that restores the persistent data of the most recently saved state
 * of a model.<br>
 * Depending on the preferences it re-engineers new and changed files, removes
 * deleted files, restores missing checksums and restores the model's Code
 * Details.
 */
public class RestorePersistentDataCommand extends AbstractCommand<RestorePersistentDataCommand.RestoreParameters> {

  /**
   * Shared OK status returned on every normal exit, including the early ones.
   */
  private static final Status FINISHED_STATUS = 
      new Status(IStatus.OK, "com.velmetia.codegen.reverse", "Finished loading of persistent data.");

  /**
   * The constructor for the RestorePersistentData command.
   * 
   * @param desc the description
   * @param rp the restore parameters.
   */
  protected RestorePersistentDataCommand(String desc, RestoreParameters rp) {
    super(desc, rp);
  }

  /**
   * The CommandFactory creating the RestorePersistentData command.
   */
  public static class CommandFactory extends AbstractCommand.CommandParamsBase<RestorePersistentDataCommand, RestoreParameters> {

    @Override
    public RestorePersistentDataCommand create(RestoreParameters rp) {
      // The description reads the model name, so the parameters must carry a non-null model.
      return new RestorePersistentDataCommand("Loading code details of model '" + rp.getModel().getName() + "'", rp);
    }
  }

  /**
   * The change details used for the Code Details restore.
   */
  private final class RestoreContext extends TemplateChangeDetails {

    @Override
    public TemplateChange.ChangeKind getKind() {
      return TemplateChange.ChangeKind.CODE_DETAILS;
    }
  }

  /**
   * The parameters of the command.
   */
  public static class RestoreParameters extends AbstractCommand.CommandParams {
    private final org.eclipse.uml2.uml.Package model;
    private final boolean persistent;

    /**
     * The constructor for the RestoreParameters.
     * 
     * @param model the model to restore.
     * @param restoreFromFs the persistent flag.
     */
    public RestoreParameters(org.eclipse.uml2.uml.Package model, boolean restoreFromFs) {
      super();
      this.model = model;
      this.persistent = restoreFromFs;
    }

    /**
     * Returns the model to restore.
     * @return the model to restore.
     */
    public org.eclipse.uml2.uml.Package getModel() {
      return model;
    }

    /**
     * Returns the persistent flag.
     * @return the persistent flag.
     */
    public boolean isPersistent() {
      return persistent;
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  protected IStatus doExecute(IProgressMonitor progress, IAdaptable adaptable) throws ExecutionException, CoreException {

    final org.eclipse.uml2.uml.Package root = getParams().getModel();
    boolean persistent = getParams().isPersistent();

    // Start restoring the persistent contents...
    getErrorReporter().report(ErrorCode.ErrorCategory.INFO, String.format("Restoring persistent data of model '%s'.", root.getQualifiedName()));

    AppServices services = AppServices.getInstance();
    // Application services are initialized only when the persistent flag is set.
    if (persistent) {
      services.initialize(getErrorReporter(), progress);
    }

    URI uri = CodeDetailsFiles.getLayoutURI(root);
    // Without a layout URI nothing is restored: no re-engineering, no checksums, no model restore.
    if (uri == null) {
      return FINISHED_STATUS;
    }

    CodeWritingManager registry = services.getPackageModelRegistry();
    IEclipsePreferences prefs = ReversePlugin.getInstance().getPreferences(root);
    CodeModelMapping session = registry.getSession(root);
    Map<IFile, FileStamp> changedFiles = session.getSavedFiles();

    // check for new files:
    Collection<IFile> newFiles = null;
    // New files are the filtered files found under the model, minus those already recorded in the
    // save session. The LinkedHashSet drops duplicates and keeps discovery order. Each of the
    // three preferences defaults to false.
    if (prefs.getBoolean("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerNewFiles", false)) {
      Collection<IFile> files = ElementResolver.findFiles(root);
      files = new LinkedHashSet<IFile>(ResourceFilter.filterFiles(files, true));
      files.removeAll(changedFiles.keySet());
      newFiles = files;
    } else {
      newFiles = Collections.emptyList();
    }

    // check for deleted files:
    Collection<IFile> deletedFiles = null;
    // Deleted files are recorded files that no longer exist. The check is skipped when the session
    // recorded nothing.
    if (prefs.getBoolean("com.velmetia.codegen.reverse.roundtrip.RemoveDeletedFiles", false) && !changedFiles.isEmpty()) {
      deletedFiles = new LinkedHashSet<IFile>();
      for(IFile file : changedFiles.keySet()) {
        if (!file.exists()) {
          deletedFiles.add(file);
        }
      }
    } else {
      deletedFiles = Collections.emptyList();
    }

    // check for updated files:
    Collection<IFile> updatedFiles = null;
    // Updated files are recorded files that still exist and for which FileStamp.hasChanged
    // reports true.
    if (prefs.getBoolean("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerChangedFiles", false) && !changedFiles.isEmpty()) {
      updatedFiles = new LinkedHashSet<IFile>();
      for(Map.Entry<IFile, FileStamp> entry : changedFiles.entrySet()) {
        IFile file = entry.getKey();
        if (file.exists() && entry.getValue().hasChanged(file)) {
          updatedFiles.add(file);
        }
      }
    } else {
      updatedFiles = Collections.emptyList();
    }

    ReverseEngineerSettings settings = new ReverseEngineerSettings(root, changedFiles.keySet(), updatedFiles, newFiles, deletedFiles);

    // check, whether restore can be skipped:
    if (canSkipRestore(session, settings)) {
      uri = getLocalCopyUri(root);
      if (uri != null) {
        // load the template details from local resource copy:
        RestoreLayoutCommand.RestoreLayoutRequest restore = new RestoreLayoutCommand.RestoreLayoutRequest(uri, root);
        OperationExecutor.getInstance().executeOperation(restore, progress);
      }

      return FINISHED_STATUS;
    }

    // The task runs through the user feedback applier when one is registered. Otherwise it runs
    // synchronously on this thread.
    if (!settings.isEmpty()) {

      // re-engineer the files, if required:
      Runnable task = new Runnable() {

        @Override
        public void run() {
          Collection<IFile> files = settings.getAllFiles();
          if (!files.isEmpty()) {
            List list = ReverseFiles.wrapFiles(files);
            ModelRoundTripOperation.RoundTripRequest rr = new ModelRoundTripOperation.RoundTripRequest(root, list);
            RoundTripRunner.run(ReversePlugin.getInstance(), rr);
          }
        }
      };

      ModelRefresher applier = ReversePlugin.getInstance().getUserFeedback();
      if (applier != null) {
        applier.confirmImportClosedModel(settings, task);
      } else {
        task.run();
      }
    }

    // restore the checksums:
    if (session.shouldRestoreChecksums()) {
      restoreChecksums(session, settings);
    }

    // restore the effective model:
    if (UmlLabPlugin.getInstance().getSharedState().isLicensed(LicenseScope.REVERSE_ENGINEERING)) {
    	
    	restoreModel(root, settings, progress);
    }
    
    return FINISHED_STATUS;
  }

  /**
   * Returns whether the Code Details restore can be skipped: the session is up
   * to date, there are no new and no deleted files, and all files are among the
   * changed files.
   * @param session the save session of the model.
   * @param settings the files to treat.
   * @return true, if the restore can be skipped, false otherwise.
   */
  private boolean canSkipRestore(CodeModelMapping session, ReverseEngineerSettings settings) {

    // can not skip, if model is not in sync with code details:
    if (!session.isUpToDate()) {
      return false;
    }

    Collection<IFile> updates = settings.getChangedFiles();

    if (!settings.getNewFiles().isEmpty()) {
      return false;
    }

    if (!settings.getDeletedFiles().isEmpty()) {
      return false;
    }

    if (updates.isEmpty()) {
      return false;
    }

    if (updates.size() != settings.getFiles().size()) {
      return false;
    }

    return true;
  }

  /**
   * Synchronizes the Template representation with the effective UML model.
   * @param root the model to restore Code Details for.
   * @param settings the files to treat.
   * @param progress the progress monitor.
   * @throws OperationExecutor.OperationException if an operation failed.
   */
  private void restoreModel(final org.eclipse.uml2.uml.Package root, ReverseEngineerSettings settings, IProgressMonitor progress)
    throws OperationExecutor.OperationException {

    // Prefers the local Code Details copy and falls back to the model's layout URI.
    URI uri = getLocalCopyUri(root);

    if (uri == null) {
      uri = CodeDetailsFiles.getLayoutURI(root);
    }

    OperationExecutor manager = OperationExecutor.getInstance();
    RestoreLayoutCommand.RestoreLayoutRequest refresh = new RestoreLayoutCommand.RestoreLayoutRequest(uri, root);
    // The executed operation is cast to RestoreLayoutCommand. A null result means nothing was
    // loaded, so files are checked and re-engineered instead.
    RestoreLayoutCommand rlc = (RestoreLayoutCommand) manager.executeOperation(refresh, progress);
    if (rlc.getResult() == null) {
      reverseEngineerFiles(root, settings, progress);
    } else {
      // run the consistency checker for the remaining files:
      Collection<IFile> files = new LinkedHashSet<IFile>(settings.getFiles());
      files.removeAll(settings.getChangedFiles());
      files.removeAll(settings.getNewFiles());

      if (!files.isEmpty()) {
        List list = ReverseFiles.wrapFiles(files);
        ConsistencyChecker.ConsistencyRequest cr = new ConsistencyChecker.ConsistencyRequest(root, new TemplateChangeDetails(), list, null, false);
        manager.executeOperation(cr, progress);
      }
    }
  }

  /**
   * Returns the local resource copy URI.
   * @param root the model to get the local Code Details copy for.
   * @return the URI to use when referring to the local resource or null.
   */
  private URI getLocalCopyUri(org.eclipse.uml2.uml.Package root) {

    // Returns null when copying is disabled or the copy file does not exist. Otherwise it returns
    // a file-system URI built from the file's absolute path.
    if (!CodeDetailsFiles.isCopyCodeDetailsEnabled(root)) {
      return null;
    }

    IFile ifile = CodeDetailsFiles.getCodeDetailsFile(root);
    if (ifile.exists()) {
      final URI uri = URI.createFileURI(FileLocations.toFile(ifile).getAbsolutePath());
      ErrorReporter.getInstance().report(ErrorCode.ErrorCategory.DEBUG, "Restore Code Details: Using local copy '" + ifile + "'.");
      return uri;
    }

    return null;
  }

  /**
   * Runs the consistency check on the files not yet handled and re-engineers
   * the accessible files of its result.
   * @param root the model.
   * @param settings the files to treat.
   * @param progress the progress monitor.
   */
  private void reverseEngineerFiles(final org.eclipse.uml2.uml.Package root, final ReverseEngineerSettings settings, final IProgressMonitor progress) {

    // Only files not already covered by getAllFiles are checked. Nothing runs when none remain.
    LinkedHashSet<IFile> files = new LinkedHashSet<IFile>(settings.getFiles());
    files.removeAll(settings.getAllFiles());
    if (files.isEmpty()) {
      return; // nothing to do
    }

    final LinkedHashSet<IFile> remaining = files;
    Runnable task = new Runnable() {

      @Override
      public void run() {
        ConsistencyChecker.ConsistencyRequest cr = new ConsistencyChecker.ConsistencyRequest(root, new RestoreContext(), ReverseFiles.wrapFiles(remaining), Collections.emptyList(), false);
        try {
          OperationExecutor manager = OperationExecutor.getInstance();
          ConsistencyChecker.ConsistencyReport report = (ConsistencyChecker.ConsistencyReport) ((AbstractOperation) manager.executeOperation(cr, progress)).getResult();
          List<ConsistencyResult> results = report.getResults();
          List<IFile> list = new ArrayList<IFile>(results.size());

          // Only files from the consistency report that are still accessible are re-engineered.
          for(ConsistencyResult result : results) {
            IFile file = result.getFile();
            if (file.isAccessible()) {
              list.add(file);
            }
          }

          if (!list.isEmpty()) {
            List files = ReverseFiles.wrapFiles(list);
            ModelRoundTripOperation.RoundTripRequest rr = new ModelRoundTripOperation.RoundTripRequest(root, files);
            RoundTripRunner.run(ReversePlugin.getInstance(), rr);
          }
        } catch (OperationExecutor.OperationException e) {
          RestorePersistentDataCommand.this.getErrorReporter().report(ErrorCode.ErrorCategory.ERROR, e.getMessage(), e);
        }
      }

    };

    ModelRefresher applier = ReversePlugin.getInstance().getUserFeedback();
    if (applier != null) {
      // This single-argument apply differs from the call in doExecute, which also passes the
      // settings.
      applier.confirmOutOfSync(task);
    } else {
      task.run();
    }
  }

  /**
   * Computes the checksums of saved files that still have the default checksum
   * and updates the CodeModelMapping in a background job.
   * @param session to hold the checksum updates.
   * @param settings to provide files that are already handled.
   */
  private void restoreChecksums(final CodeModelMapping session, ReverseEngineerSettings settings) {

    final Map<IFile, FileStamp> files = session.getSavedFiles();
    // Files handled as changed or new are excluded, since their checksums come from
    // re-engineering.
    Collection<IFile> allChanged = new LinkedHashSet<IFile>(files.keySet());
    allChanged.removeAll(settings.getChangedFiles());
    allChanged.removeAll(settings.getNewFiles());
    if (allChanged.isEmpty()) {
      return; // nothing to do
    }

    final Collection<IFile> toRestore = allChanged;
    // The job runs asynchronously, so checksums may be updated after doExecute has returned.
    Job job = new BackgroundJob(ReversePlugin.getInstance(), "Restore Checksums") {

      @Override
      protected IStatus run(IProgressMonitor progressMon) {

        // One CRC32 and one 4 KB buffer are reused for every file in the job.
        CRC32 crc = new CRC32();
        byte[] buf = new byte[4096];
        for(IFile file : toRestore) {
          try {
            // only files still having the default checksum are updated:
            FileStamp result = files.get(file);
            if (result.getStoredChecksum() == -1) {
              long newCheck = Checksums.computeChecksum(file.getContents(), buf, crc);
              session.updateChecksum(file, result.getCurrentChecksum(), newCheck, result.getFileSaveInfo());
            }
          } catch (CoreException e) {
            // A failure on one file is reported, and the loop goes on with the next file.
            RestorePersistentDataCommand.this.getErrorReporter().report(ErrorCode.ErrorCategory.ERROR, "Error updating checksum.", e);
          }
        }

        // Commits once after the loop, even if some files failed.
        session.commit(false, true);

        return new Status(IStatus.OK, "com.velmetia.codegen", "Finished restoring checksums.");
      }
    };

    job.schedule();
  }

  @Override
  protected AbstractCommand.CommandKind getKind() {
    return AbstractCommand.CommandKind.RESTORE;
  }
}
