/*
 * Asks the user, through dialogs on the UI thread, whether to import code changes into the model
 * or reload changed templates, and shows files reported as failed. When UmlLabPlugin reports a
 * non-interactive run, each entry point skips its dialog and logs an INFO line. All of them except
 * showFailedFiles then run the callback straight away. A per-package workbench preference built by
 * preferenceKey lets the user suppress the closed-model confirmation. RoundtripConfirmAction
 * writes the roundtrip choices back to preferences before scheduling the import.
 */
package com.velmetia.obf.reverseui;

import com.velmetia.emf.util.BundleJob;
import com.velmetia.emf.util.NameUtils;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.reverse.persistence.ModelRefresher;
import com.velmetia.obf.reverse.persistence.ResourceChanges;
import com.velmetia.codegen.util.TemplateConfiguration;
import com.velmetia.umllab.ui.ShellRunnable;
import com.velmetia.umllab.ui.UmlLabPlugin;
import org.eclipse.jface.viewers.LabelProvider;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Contains all user feedback actions triggered from the reverse engineering
 * component.
 */
public class ReverseFeedback implements ModelRefresher {

    /**
     * Runs on the UI thread via runAsync. settings is the same object the dialog edits, so its
     * getters return the user's choices once open() returns.
     */
    private final class RoundtripConfirmAction extends ShellRunnable {
        private final ResourceChanges settings;
        private final Runnable onImported;
        private RoundtripConfirmAction(final ResourceChanges settings, final Runnable onImported) {
            this.settings = settings;
            this.onImported = onImported;
        }

        public void run() {
            // confirm
            ReverseFilesDialog dialog = new ReverseFilesDialog(ReverseFilesDialog.TriggerReason.SOURCE_CHANGED_WHILE_MODEL_CLOSED, settings, getShell());
            // Only OK stores anything and starts the import. Any other return code, including
            // closing the window, leaves preferences unchanged and never runs onImported.
            switch (dialog.open()) {
                case Window.OK:
                    // The model's preferences chain its file's, its project's and the plug-in's
                    // nodes and take no writes: a model kept in a file gets the choice in its
                    // project's node, which the chain reads (and which is saved with the project).
                    final IFile modelFile = settings.getPackage() == null ? null : com.velmetia.uml.messages.UmlLabPlugin.getInstance().getManagerService().getModelFile(settings.getPackage());
                    final IEclipsePreferences prefs = modelFile == null ? settings.getPreferences() : new ProjectScope(modelFile.getProject()).getNode("com.velmetia.codegen.reverse");
                    // The three flags are read after the dialog has closed, so they hold whatever
                    // the dialog left in settings.
                    prefs.putBoolean("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerChangedFiles", settings.isReverseChangedFiles());
                    prefs.putBoolean("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerNewFiles", settings.isReverseNewFiles());
                    prefs.putBoolean("com.velmetia.codegen.reverse.roundtrip.RemoveDeletedFiles", settings.isRemoveDeletedFiles());
                    // flush persists the node. A BackingStoreException is only logged, and the
                    // import still proceeds.
                    try {
                        prefs.flush();
                    } catch (BackingStoreException e) {
                        ErrorReporter.getInstance().log(ErrorCode.ErrorCategory.ERROR, "Error flushing preferences: " + e.getMessage(), e);
                    }

                    final IPreferenceStore prefStore = com.velmetia.obf.workbench.UmlLabPlugin.getInstance().getPreferenceStore();
                    // Stores dont-ask-again under the same package key that
                    // confirmImportClosedModel reads. A true value skips this dialog next time for
                    // that package.
                    prefStore.setValue(preferenceKey(settings.getPackage()), settings.isDontAskAgain());
                    // The import runs in a background job rather than on the UI thread that showed
                    // the dialog.
                    new BundleJob(ReversePlugin.getDefault(), Messages.ReverseFilesFeedback_ImportChangedFilesJobName) {
                        protected IStatus run(IProgressMonitor monitor) {
                            onImported.run();
                            return Status.OK_STATUS;
                        }
                    }.schedule();
                    break;
                default:
                    // canceled or declined the dialog
                    break;
            }
        }
    }

    /**
     * The dialog is shown only when the run is interactive and the package's don't-show preference
     * is false. In every other case onImported runs synchronously on the calling thread.
     */
    public void confirmImportClosedModel(final ResourceChanges settings, Runnable onImported) {

        final IPreferenceStore prefStore = com.velmetia.obf.workbench.UmlLabPlugin.getInstance().getPreferenceStore();
        if (UmlLabPlugin.isInteractive() && !prefStore.getBoolean(preferenceKey(settings.getPackage()))) {
            // runAsync returns at once, so this method returns before the user answers. onImported
            // may then run later in a job, or never.
            UmlLabPlugin.runAsync(new RoundtripConfirmAction(settings, onImported));
        } else {
            // When the preference is true, the import runs with no log line, whether the run is
            // interactive or not.
            if (!UmlLabPlugin.isInteractive() && !prefStore.getBoolean(preferenceKey(settings.getPackage()))) {
                // only log this if not interactive mode and not disabled by user preference

                ErrorReporter.getInstance().log(ErrorCode.ErrorCategory.INFO, "Running non-interactively: Code changed while model closed - importing changed files into the model.");
            }
            onImported.run();
        }

    }

    /**
     * A non-interactive run imports on the calling thread. An interactive run asks a yes/no
     * question asynchronously and returns immediately.
     */
    public void confirmOutOfSync(final Runnable importAction) {

        if (!UmlLabPlugin.isInteractive()) {
            ErrorReporter.getInstance().log(ErrorCode.ErrorCategory.INFO, "Running non-interactively: Code details out of sync - importing changed files into the model.");
            importAction.run();
            return;
        }

        UmlLabPlugin.runAsync(new ShellRunnable() {
            public void run() {
                String title = Messages.ReverseFilesFeedback_ModelAndCodeOutOfSync;
                String desc = Messages.ReverseFilesFeedback_ModelAndCodeOutOfSyncDescription;
                final MessageDialog d = new MessageDialog(getShell(), title, null, desc, MessageDialog.CONFIRM, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 0);
                // The label array puts Yes at index 0, which is also the default button, so 0
                // means Yes. Any other result skips the import.
                if (d.open() == 0) {
                    new BundleJob(ReversePlugin.getDefault(), Messages.ReverseFilesFeedback_RecreateCodeDetailsJobName) {
                        protected IStatus run(IProgressMonitor monitor) {
                            importAction.run();
                            return Status.OK_STATUS;
                        }
                    }.schedule();
                }
            }
        });
    }

    /**
     * Unlike the other entry points, this one blocks: syncExec waits for the user's answer, and
     * onReloaded then runs on the calling thread.
     */
    public void confirmTemplatesReload(final TemplateConfiguration<?> model, final Runnable onReloaded) {
        if (!UmlLabPlugin.isInteractive()) {
            ErrorReporter.getInstance().log(ErrorCode.ErrorCategory.INFO, "Running non-interactively: Templates changed - reloading templates now.");
            onReloaded.run();
            return;
        }

        // A one-element array lets the anonymous Runnable hand the answer back, since it cannot
        // assign a local. syncExec returning ensures the value is written before the check below.
        final boolean[] reload = new boolean[1];
        UmlLabPlugin.getStandardDisplay().syncExec(new Runnable() {
            public void run() {
                final int ok;
                // An empty template configuration gets a plain Yes/No question. Its answer is
                // mapped to OK or CANCEL so both branches feed the same test.
                if (model.isEmpty()) {
                    // show parameterless dialog
                    final boolean quickReload = MessageDialog.openQuestion(UmlLabPlugin.findActiveShell(),
                            Messages.ReverseFilesFeedback_ReloadTemplatesTitle,
                            Messages.ReverseFilesFeedback_ReloadTemplatesDescription);
                    ok = quickReload ? Window.OK : Window.CANCEL;
                } else {
                    // show template change dialog
                    final Shell shell = UmlLabPlugin.findActiveShell();
                    final Dialog dialog = new ReloadTemplatesDialog(model, shell);
                    ok = dialog.open();
                }

                // Only OK counts. For example, CANCEL from either dialog leaves reload false, and
                // onReloaded never runs.
                reload[0] = (ok == Window.OK);
            }
        });
        if (reload[0]) {
            onReloaded.run();
        }
    }

    /**
     * A null package, or a null qualified name, falls back to ".global". That gives
     * "com.velmetia.umllab.dontshow..global.confirmRoundtripOnOpen". A package whose
     * qualified name is Foo gives "com.velmetia.umllab.dontshow.Foo.confirmRoundtripOnOpen".
     */
    private String preferenceKey(final org.eclipse.uml2.uml.Package p) {
        // NOTE: package could be null. In this case the global key is used
        // for the roundtrip preference.
        final String packageName = p == null ? null : NameUtils.getQualifiedName(p);
        final String pkgId = packageName == null ? ".global" : packageName;
        return "com.velmetia.umllab.dontshow." + pkgId + ".confirmRoundtripOnOpen";
    }

    /**
     * A non-interactive run only logs the count. For example, three entries give "Running
     * non-interactively: Did not understand 3 files.", and nothing is shown.
     */
    public void showFailedFiles(final List<FileModel> failedFiles, SubMonitor monitor) {
        if (!UmlLabPlugin.isInteractive()) {
            final String message = String.format("Running non-interactively: Did not understand %s files.", failedFiles.size());
            ErrorReporter.getInstance().log(ErrorCode.ErrorCategory.INFO, message);
            return;
        }

        // The dialog opens asynchronously, so failedFiles is read when its content is built, not
        // when this method returns.
        UmlLabPlugin.runAsync(new ShellRunnable() {
            public void run() {
                Dialog dialog = new TitleAreaDialog(getShell()) {
                    protected Control createDialogArea(Composite parent) {
                        getShell().setText("");
                        setTitle(Messages.ReverseFilesFeedback_FailedFilesDialogTitle);
                        setMessage(Messages.ReverseFilesFeedback_FailedFilesDialogDescription, IMessageProvider.ERROR);
                        setHelpAvailable(false);
                        final Composite c = new Composite(parent, SWT.NONE);
                        c.setLayout(new GridLayout(1, false));
                        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
                        c.setLayoutData(gd);
                        final Table table = new Table(c, SWT.SINGLE | SWT.FULL_SELECTION);
                        gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
                        table.setLayoutData(gd);
                        gd.heightHint = 100;
                        TableViewer tv = new TableViewer(table);
                        // The provider ignores its input and always returns the failed files, so
                        // setInput with a fresh Object only triggers the fill. The content
                        // provider has to be set before setInput.
                        IStructuredContentProvider prov = new IStructuredContentProvider() {
                            public void dispose() { }
                            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }
                            public Object[] getElements(Object inputElement) {
                                return failedFiles.toArray();
                            }
                        };
                        tv.setContentProvider(prov);
                        tv.setInput(new Object());
                        // A plain LabelProvider shows each FileModel's toString().
                        tv.setLabelProvider(new LabelProvider());

                        return c;
                    }

                    // There is only an OK button, so the dialog offers no choice.
                    protected void createButtonsForButtonBar(Composite parent) {
                        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
                    }
                };
                dialog.open();
            }
        });

    }

}
