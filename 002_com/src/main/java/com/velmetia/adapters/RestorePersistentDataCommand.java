package com.velmetia.adapters;

import com.velmetia.codegen.util.Checksums;
import com.velmetia.obf.changes.TemplateChangeDetails;
import com.velmetia.patches.RoundtripAssurer;
import com.velmetia.obf.constraints.ResourceCollector;
import com.velmetia.obf.constraints.ResourceFilter;
import com.velmetia.layout.CodeDetailsFiles;
import com.velmetia.layout.RestoreLayoutCommand;
import com.velmetia.obf.commands.AbstractCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.OperationJobs;
import com.velmetia.obf.elements.ElementResolver;
import com.velmetia.obf.mapping.FileStamp;
import com.velmetia.obf.mapping.CodeModelMapping;
import com.velmetia.obf.mode.GenerationMode;
import com.velmetia.licensing.LicenseScope;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.diff.Difference;
import com.velmetia.obf.reverse.persistence.ModelRefresher;
import com.velmetia.obf.reverse.persistence.ResourceChanges;
import com.velmetia.obf.roundtrip.ModelRoundTripOperation;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.codegen.core.CodeWritingManager;
import com.velmetia.emf.util.BundleJob;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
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
    public GenerationMode.ModeType getType() {
      return GenerationMode.ModeType.CODE_DETAILS;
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

    CodegenPlugin services = CodegenPlugin.getDefault();
    // Application services are initialized only when the persistent flag is set.
    if (persistent) {
      services.generate(getErrorReporter(), progress);
    }

    URI uri = CodeDetailsFiles.getLayoutURI(root);
    // Without a layout URI nothing is restored: no re-engineering, no checksums, no model restore.
    if (uri == null) {
      return FINISHED_STATUS;
    }

    CodeWritingManager registry = services.getCodeWritingManager();
    IEclipsePreferences prefs = ReversePlugin.getInstance().getModelPreferences(root);
    CodeModelMapping session = registry.getInfos(root);
    Map<IFile, FileStamp> changedFiles = session.getStamps();

    // check for new files:
    Collection<IFile> newFiles = null;
    // New files are the filtered files found under the model, minus those already recorded in the
    // save session. The LinkedHashSet drops duplicates and keeps discovery order. Each of the
    // three preferences defaults to false.
    if (prefs.getBoolean("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerNewFiles", false)) {
      Collection<IFile> files = findFiles(root);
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
    // Updated files are recorded files that still exist and for which FileStamp.isModified
    // reports true.
    if (prefs.getBoolean("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerChangedFiles", false) && !changedFiles.isEmpty()) {
      updatedFiles = new LinkedHashSet<IFile>();
      for(Map.Entry<IFile, FileStamp> entry : changedFiles.entrySet()) {
        IFile file = entry.getKey();
        if (file.exists() && entry.getValue().isModified(file)) {
          updatedFiles.add(file);
        }
      }
    } else {
      updatedFiles = Collections.emptyList();
    }

    final Collection<IFile> savedFiles = changedFiles.keySet();
    final ResourceChanges settings = new ResourceChanges(root, updatedFiles, newFiles, deletedFiles);

    // check, whether restore can be skipped:
    if (canSkipRestore(session, savedFiles, settings)) {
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
          Collection<IFile> files = getAllFiles(settings);
          if (!files.isEmpty()) {
            List list = EclipseAdapterFactory.wrapFiles(files);
            ModelRoundTripOperation.RoundTripRequest rr = new ModelRoundTripOperation.RoundTripRequest(root, list);
            OperationJobs.scheduleUserRequest(ReversePlugin.getInstance(), rr);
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
    if (session.isRemoved()) {
      restoreChecksums(session, settings);
    }

    // restore the effective model:
    if (UmlLabPlugin.getInstance().getSharedState().isLicensed(LicenseScope.REVERSE_ENGINEERING)) {
    	
    	restoreModel(root, savedFiles, settings, progress);
    }
    
    return FINISHED_STATUS;
  }

  /**
   * Returns whether the Code Details restore can be skipped: the session is up
   * to date, there are no new and no deleted files, and all files are among the
   * changed files.
   * @param session the save session of the model.
   * @param savedFiles the files recorded in the session.
   * @param settings the files to treat.
   * @return true, if the restore can be skipped, false otherwise.
   */
  private boolean canSkipRestore(CodeModelMapping session, Collection<IFile> savedFiles, ResourceChanges settings) {

    // can not skip, if model is not in sync with code details (the model's stamps and the
    // workspace's differ in their files):
    if (session.isAdded() || session.isRemoved()) {
      return false;
    }

    Collection<IFile> updates = settings.getChangedResources();

    if (!settings.getAddedResources().isEmpty()) {
      return false;
    }

    if (!settings.getRemovedResources().isEmpty()) {
      return false;
    }

    if (updates.isEmpty()) {
      return false;
    }

    if (updates.size() != savedFiles.size()) {
      return false;
    }

    return true;
  }

  /**
   * Synchronizes the Template representation with the effective UML model.
   * @param root the model to restore Code Details for.
   * @param savedFiles the files recorded in the save session.
   * @param settings the files to treat.
   * @param progress the progress monitor.
   * @throws OperationExecutor.OperationException if an operation failed.
   */
  private void restoreModel(final org.eclipse.uml2.uml.Package root, Collection<IFile> savedFiles, ResourceChanges settings, IProgressMonitor progress)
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
      reverseEngineerFiles(root, savedFiles, settings, progress);
    } else {
      // run the consistency checker for the remaining files:
      Collection<IFile> files = new LinkedHashSet<IFile>(savedFiles);
      files.removeAll(settings.getChangedResources());
      files.removeAll(settings.getAddedResources());

      if (!files.isEmpty()) {
        RoundtripAssurer.AssureSettings cr = new RoundtripAssurer.AssureSettings(root, new TemplateChangeDetails(), false);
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
      final URI uri = URI.createFileURI(ifile.getLocation().toFile().getAbsolutePath());
      ErrorReporter.getInstance().report(ErrorCode.ErrorCategory.DEBUG, "Restore Code Details: Using local copy '" + ifile + "'.");
      return uri;
    }

    return null;
  }

  /**
   * Runs the consistency check on the files not yet handled and re-engineers
   * the accessible files of its result.
   * @param root the model.
   * @param savedFiles the files recorded in the save session.
   * @param settings the files to treat.
   * @param progress the progress monitor.
   */
  private void reverseEngineerFiles(final org.eclipse.uml2.uml.Package root, Collection<IFile> savedFiles, final ResourceChanges settings, final IProgressMonitor progress) {

    // Only files not already covered by getAllFiles are checked. Nothing runs when none remain.
    LinkedHashSet<IFile> files = new LinkedHashSet<IFile>(savedFiles);
    files.removeAll(getAllFiles(settings));
    if (files.isEmpty()) {
      return; // nothing to do
    }

    final LinkedHashSet<IFile> remaining = files;
    Runnable task = new Runnable() {

      @Override
      public void run() {
        // The assurer compares the code generated from the model with all of its files; the
        // differences among the remaining files are re-engineered.
        RoundtripAssurer.AssureSettings cr = new RoundtripAssurer.AssureSettings(root, new RestoreContext(), false);
        try {
          OperationExecutor manager = OperationExecutor.getInstance();
          RoundtripAssurer.AssureResult report = ((RoundtripAssurer) manager.executeOperation(cr, progress)).getResult();
          List<Difference> results = report.getDifferences();
          List<IFile> list = new ArrayList<IFile>(results.size());

          // Only files from the consistency report that are still accessible are re-engineered.
          for(Difference result : results) {
            IFile file = result.getFile();
            if (file.isAccessible() && remaining.contains(file)) {
              list.add(file);
            }
          }

          if (!list.isEmpty()) {
            List files = EclipseAdapterFactory.wrapFiles(list);
            ModelRoundTripOperation.RoundTripRequest rr = new ModelRoundTripOperation.RoundTripRequest(root, files);
            OperationJobs.scheduleUserRequest(ReversePlugin.getInstance(), rr);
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
  private void restoreChecksums(final CodeModelMapping session, ResourceChanges settings) {

    final Map<IFile, FileStamp> files = session.getStamps();
    // Files handled as changed or new are excluded, since their checksums come from
    // re-engineering.
    Collection<IFile> allChanged = new LinkedHashSet<IFile>(files.keySet());
    allChanged.removeAll(settings.getChangedResources());
    allChanged.removeAll(settings.getAddedResources());
    if (allChanged.isEmpty()) {
      return; // nothing to do
    }

    final Collection<IFile> toRestore = allChanged;
    // The job runs asynchronously, so checksums may be updated after doExecute has returned.
    Job job = new BundleJob(ReversePlugin.getInstance(), "Restore Checksums") {

      @Override
      protected IStatus run(IProgressMonitor progressMon) {

        // One CRC32 and one 4 KB buffer are reused for every file in the job.
        CRC32 crc = new CRC32();
        byte[] buf = new byte[4096];
        for(IFile file : toRestore) {
          try {
            // only files still having the default checksum are updated:
            FileStamp result = files.get(file);
            if (result.getChecksum() == -1) {
              long newCheck = Checksums.computeChecksum(file.getContents(), buf, crc);
              session.putEntry(file, result.getTimestamp(), newCheck, result.isInSync());
            }
          } catch (CoreException e) {
            // A failure on one file is reported, and the loop goes on with the next file.
            RestorePersistentDataCommand.this.getErrorReporter().report(ErrorCode.ErrorCategory.ERROR, "Error updating checksum.", e);
          }
        }

        // Commits once after the loop, even if some files failed.
        session.save(false, true);

        return new Status(IStatus.OK, "com.velmetia.codegen", "Finished restoring checksums.");
      }
    };

    job.schedule();
  }

  /**
   * The files of the model's code folders.
   */
  private static Collection<IFile> findFiles(org.eclipse.uml2.uml.Package root) {
    List<IResource> folders = new ArrayList<IResource>();
    for (String path : ElementResolver.getSourcePaths(root)) {
      IResource folder = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
      if (folder != null) {
        folders.add(folder);
      }
    }
    return EclipseAdapterFactory.unwrapAdapters(ResourceCollector.adaptCollection(folders), IFile.class);
  }

  /**
   * The changed, added and deleted files that the user chose to re-engineer.
   */
  private static Collection<IFile> getAllFiles(ResourceChanges settings) {
    Collection<IFile> files = new LinkedHashSet<IFile>(settings.getChangedResources());
    files.addAll(settings.getAddedResources());
    files.addAll(settings.getRemovedResources());
    return files;
  }

  @Override
  protected AbstractCommand.CommandKind getKind() {
    return AbstractCommand.CommandKind.RESTORE;
  }
}
