/*
 * Implements the ModelRefresher callbacks that ask before importing code changes, re-creating code
 * details or reloading templates, and that list files that could not be read. Without a UI, each
 * callback logs an info line and then runs the action at once, or only logs the count for failed
 * files. With a UI, dialogs run on the display thread. Import and out-of-sync actions run in a
 * reverse UI plug-in job after the user agrees. The template reload blocks the caller through
 * syncExec, and a per-package preference can suppress the import question.
 */
package com.velmetia.obf.reverse;

import com.velmetia.obf.reverseui.ReversePlugin;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.emf.util.NameUtils;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.reverse.persistence.ResourceChanges;
import com.velmetia.obf.reverse.persistence.ModelRefresher;
import com.velmetia.codegen.util.TemplateConfiguration;
import com.velmetia.umllab.ui.ShellRunnable;
import com.velmetia.umllab.ui.UmlLabPlugin;
import org.eclipse.jface.viewers.LabelProvider;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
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
import org.eclipse.swt.widgets.Table;
import org.eclipse.uml2.uml.Package;
import org.osgi.service.prefs.BackingStoreException;

public class RoundtripFeedbackHandler implements ModelRefresher {

    /**
     * Shows ReverseFilesDialog for a model opened after its source changed. The dialog's listeners
     * edit reverseConfig directly, so on OK only saving and the job remain.
     */
    private final class ConfirmRoundtripAction extends ShellRunnable {
        private final ResourceChanges reverseConfig;
        private final Runnable onConfirm;

        private ConfirmRoundtripAction(final ResourceChanges reverseConfig, final Runnable onConfirm) {
            this.reverseConfig = reverseConfig;
            this.onConfirm = onConfirm;
        }

        @Override
        public void run() {
            ReverseFilesDialog mrd = new ReverseFilesDialog(ReverseFilesDialog.ReverseTrigger.SOURCE_CHANGED_WHILE_MODEL_CLOSED, this.reverseConfig, this.getShell());
            // Any result other than OK ends here: no preferences are written and onConfirm never
            // runs, though reverseConfig keeps what the dialog's listeners already wrote into it.
            switch (mrd.open()) {
            case Window.OK:
                // Save settings to preferences store
                IEclipsePreferences preferences = this.reverseConfig.getPreferences();
                // The three flags come from the config as the dialog left it; putBoolean changes
                // only memory until flush writes them out.
                preferences.putBoolean("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerChangedFiles", this.reverseConfig.isReverseEngineerChangedFiles());
                preferences.putBoolean("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerNewFiles", this.reverseConfig.isReverseEngineerNewFiles());
                preferences.putBoolean("com.velmetia.codegen.reverse.roundtrip.RemoveDeletedFiles", this.reverseConfig.isRemoveDeletedFiles());
                try {
                    // A failed flush is logged, and the import still goes ahead.
                    preferences.flush();
                } catch (BackingStoreException e1) {
                    ErrorReporter.getDefault().log(ErrorCode.ErrorCategory.ERROR, "Error flushing preferences: " + e1.getMessage(), e1);
                }
                
                // Set the dont ask again value
                IPreferenceStore prefStore = UmlLabPlugin.getDefault().getPreferenceStore();
                // The "don't ask again" flag goes into the plug-in preference store under the
                // per-package key that confirmImportClosedModel reads.
                prefStore.setValue(RoundtripFeedbackHandler.this.preferenceKey(this.reverseConfig.getModelPackage()), this.reverseConfig.isDontAskAgain());
                
                BundleJob regenerate = 
                        new BundleJob(ReversePlugin.getDefault(), Messages.ReverseFilesFeedback_ImportChangedFilesJobName) {
                            @Override
                            protected IStatus run(IProgressMonitor monitor) {
                                // Runs as a job of the reverse UI plug-in, so the import work does
                                // not run on the UI thread.
                                ConfirmRoundtripAction.this.onConfirm.run();
                                return Status.OK_STATUS;
                            }
                        };
                regenerate.schedule();
            }
        }
    }
    
    @Override
    public void confirmImportClosedModel(final ResourceChanges reverseConfig, final Runnable onConfirm) {
        IPreferenceStore preferenceStore = UmlLabPlugin.getDefault().getPreferenceStore();
        // Asks only when a UI exists and the package is not marked don't-ask-again. getBoolean
        // returns false for a key never stored, so a new package is asked.
        if(UmlLabPlugin.isInteractive() && !preferenceStore.getBoolean(this.preferenceKey(reverseConfig.getModelPackage()))) {
            UmlLabPlugin.runAsync(new ConfirmRoundtripAction(reverseConfig, onConfirm));
        } else {
            // The info line is logged only when the lack of a UI skipped the question, so a
            // package marked don't-ask-again imports silently. In both cases onConfirm runs at
            // once on the caller's thread, not in a job.
            if(!UmlLabPlugin.isInteractive() && !preferenceStore.getBoolean(this.preferenceKey(reverseConfig.getModelPackage()))){
                ErrorReporter.getDefault().log(ErrorCode.ErrorCategory.INFO, "Running non-interactively: Code changed while model closed - importing changed files into the model.");
            }
            onConfirm.run();
        }
    }
    
    @Override
    public void confirmOutOfSync(final Runnable onConfirm) {
        if(!UmlLabPlugin.isInteractive()) {
            ErrorReporter.getDefault().log(ErrorCode.ErrorCategory.INFO, "Running non-interactively: Code details out of sync - importing changed files into the model.");
            onConfirm.run();
            return;
        }
        UmlLabPlugin.runAsync(new ShellRunnable() {
            @Override
            public void run() {
                String title = Messages.ReverseFilesFeedback_ModelAndCodeOutOfSync;
                String message = Messages.ReverseFilesFeedback_ModelAndCodeOutOfSyncDescription;
                // Yes is button index 0 and also the default button.
                int i = new MessageDialog(this.getShell(), title, null, message, MessageDialog.CONFIRM,
                        new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 0).open();
                // Any other result, such as No at index 1 or closing the dialog, skips the action.
                if (i == 0) {
                    BundleJob regenerate =
                            new BundleJob(ReversePlugin.getDefault(), Messages.ReverseFilesFeedback_RecreateCodeDetailsJobName) {
                                @Override
                                protected IStatus run(IProgressMonitor monitor) {
                                    onConfirm.run();
                                    return Status.OK_STATUS;
                                }
                            };
                    regenerate.schedule();
                }
            }
        });
    }
    
    @Override
    public void confirmTemplatesReload(final TemplateConfiguration<?> templates, final Runnable onConfirm) {
        if(!UmlLabPlugin.isInteractive()) {
            ErrorReporter.getDefault().log(ErrorCode.ErrorCategory.INFO, "Running non-interactively: Templates changed - reloading templates now.");
            onConfirm.run();
            return;
        }
        // One-element array, so the runnable, which cannot assign a local of this method, can hand
        // back its answer. syncExec returns only after the runnable ends, so reload[0] is set when
        // it is read below.
        final boolean[] reload = new boolean[1];
        UmlLabPlugin.getStandardDisplay().syncExec(new Runnable(){
            @Override
            public void run() {
                int result;
                // With no templates to list, a plain yes/no question is shown; otherwise
                // TemplateReloadDialog lists them.
                if(templates.isEmpty()) {
                    boolean q = MessageDialog.openQuestion(UmlLabPlugin.findActiveShell(), Messages.ReverseFilesFeedback_ReloadTemplatesTitle, Messages.ReverseFilesFeedback_ReloadTemplatesDescription);
                    // Maps yes to 0 so both branches share one rule: 0 means reload, which is the
                    // value of Window.OK for the reload dialog.
                    result = q ? 0 : 1;
                } else {
                    TemplateReloadDialog d = new TemplateReloadDialog(templates, UmlLabPlugin.findActiveShell());
                    result= d.open();  
                }
                reload[0] = result == 0;
            }
        });
        if(reload[0]) {
            // Unlike the other callbacks, the reload runs here on the calling thread after the
            // dialog has closed, not in a job.
            onConfirm.run();
        }
    }
    
    /**
     * Builds one key per UML package, e.g. a qualified name "P" gives
     * "com.velmetia.umllab.dontshow.P.confirmRoundtripOnOpen". A null package or a null name
     * uses ".global", which yields "dontshow..global".
     */
    private String preferenceKey(final Package pkg) {
        String qn = pkg == null ? null : NameUtils.getQualifiedName(pkg);
        qn = qn == null ? ".global" : qn;
        return "com.velmetia.umllab.dontshow." + qn + ".confirmRoundtripOnOpen";
    }

    @Override
    public void showFailedFiles(final List<FileModel> failedFiles, final SubMonitor subMonitor) {
        if(!UmlLabPlugin.isInteractive()) {
            // Only the count is logged; for example, two entries give "Did not understand 2
            // files."
            String message = String.format("Running non-interactively: Did not understand %s files.", failedFiles.size());
            ErrorReporter.getDefault().log(ErrorCode.ErrorCategory.INFO, message);
            return;
        }
        // failedFiles is read later, when the dialog is built on the UI thread, so the dialog
        // shows its contents at that moment.
        UmlLabPlugin.runAsync(new ShellRunnable() {
            @Override
            public void run() {
                new TitleAreaDialog(this.getShell()){
                    @Override
                    protected Control createDialogArea(final Composite parent) {
                        // Empty shell title; the heading and the error message describe the
                        // failure.
                        this.getShell().setText("");
                        this.setTitle(Messages.ReverseFilesFeedback_FailedFilesDialogTitle);
                        this.setMessage(Messages.ReverseFilesFeedback_FailedFilesDialogDescription, IMessageProvider.ERROR);
                        this.setHelpAvailable(false);
                        Composite composite = new Composite(parent, SWT.NONE);
                        composite.setLayout(new GridLayout(1, false));
                        GridData sgd = new GridData(GridData.FILL_BOTH);
                        composite.setLayoutData(sgd);
                        Table table = new Table(composite, SWT.SINGLE | SWT.FULL_SELECTION);
                        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2,1);
                        // Fixed height hint of 100 pixels for the list.
                        data.heightHint = 100;
                        table.setLayoutData(data);
                        
                        TableViewer viewer = new TableViewer(table);
                        viewer.setContentProvider(new IStructuredContentProvider() {
                            
                            @Override
                            public void dispose() {
                            }
                            
                            @Override
                            public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
                            }
                            
                            @Override
                            public Object[] getElements(final Object inputElement) {
                                // Ignores the input and always returns the whole list, so the
                                // placeholder input set below only triggers the fill.
                                return failedFiles.toArray();
                            }
                        });
                        viewer.setInput(new Object());
                        // The default LabelProvider shows each FileModel through its toString().
                        viewer.setLabelProvider(new LabelProvider());
                        
                        return composite;
                    }
                    
                    @Override
                    protected void createButtonsForButtonBar(final Composite parent) {
                        // Only OK, because this dialog just reports and offers no choice.
                        this.createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
                    }
                }.open();
            }
        });
    }

}
