/*
 * Plugs Ecore export into UML code generation as a CodeGenerator participant. canGenerate reads,
 * or asks for, the package's update-on-save choice and exports the genmodel when it is on.
 * generate queues or runs an ExportToEcoreCommand. The prompt runs inside a workspace operation
 * and stores the toggle and the answer as preferences.
 */
package com.velmetia.ecore.ui.handlers;

import com.velmetia.licensing.LicenseScope;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.codegen.CodeGenSettings;
import com.velmetia.obf.codegen.CodeGenerator;
import com.velmetia.obf.operations.OperationRunner;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.OperationJobs;
import com.velmetia.ecore.ui.commands.ExportToEcoreCommand;
import com.velmetia.ecore.export.EcoreUiPlugin;
import com.velmetia.ecore.export.UmlGenModelExporter;
import com.velmetia.obf.environment.EcoreEnvironment;
import com.velmetia.umllab.ui.UmlLabPlugin;

import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Package;

/**
 * Export participant for UML packages, gated by the "de.ixveza.feature.emf" license feature in both
 * entry points.
 */
public class EcoreExportHandler implements CodeGenerator {

	public static final String CODE_GENERATOR_ID = "com.velmetia.ecore.ui.codeGenerator"; //$NON-NLS-1$

	@Override
	public IStatus generate(Package pkg, IPath workspacePath, boolean silent, IProgressMonitor monitor,
			IAdaptable ui) {

		// check the access rights
		final boolean allowed = com.velmetia.uml.messages.UmlLabPlugin.getInstance().getSharedState().isLicensed(LicenseScope.EMF_EDITOR);
		
		// Without the license nothing is exported, but OK is returned rather than an error status.
		if (!allowed) {
			return Status.OK_STATUS;
		}
		
		final ExportToEcoreCommand.ExportParameters commandParameter = new ExportToEcoreCommand.ExportParameters(pkg);
		
		// Silent runs only queue a job request and return OK at once, so export errors never reach
		// this caller; other runs execute the command synchronously on the given monitor.
		if (silent) {
			OperationJobs.scheduleRequest(EcoreUiPlugin.getDefault(), commandParameter);
			return Status.OK_STATUS;
		} else {
			final StatusLog log = AdapterUtil.getAdapter(ui, StatusLog.class, StatusLog.createDefault());
			try {
				final OperationExecutor executor = OperationExecutor.getInstance();
				final IStatus status = executor.runOperation(executor.createOperation(commandParameter),
						SubMonitor.convert(monitor), log);
				return status;
			} catch (OperationExecutor.OperationException e) {
				log.log(log.combine(e.getStatus()));
				return e.getStatus();
			}
		}
	}

	@Override
	public boolean canGenerate(IProgressMonitor monitor, IAdaptable ui, org.eclipse.uml2.uml.Package pkg) {
		// check the access rights
		final boolean allowed = com.velmetia.uml.messages.UmlLabPlugin.getInstance().getSharedState().isLicensed(LicenseScope.EMF_EDITOR);
		
		if (!allowed) {
			return false;
		}
		
		return exportAndUpdate(pkg, monitor, ui);
	}

	/**
	 * Only packages the exporter marks as Ecore models are handled; others return false and use no
	 * progress. The result is the package's generate-code-on-save setting, not whether an export
	 * ran.
	 */
	private boolean exportAndUpdate(final Package pkg, IProgressMonitor monitor, final IAdaptable ui) {
		final boolean ecoreModel = UmlGenModelExporter.isEcoreModel(pkg);
		if (ecoreModel) {
			SubMonitor sub = SubMonitor.convert(monitor, "Exporting Ecore model", 100);

			final Boolean updateOnSave = resolveGenerateOnSave(ui, pkg, ecoreModel, sub);
			final boolean skip = CodeGenSettings.isGenerateCodeOnSave(pkg);

			// Exports only when generate-code-on-save is off and the choice is exactly TRUE; null
			// and false both skip. Example: skip false and choice TRUE exports using 80 of the 100
			// units.
			if (!skip && Boolean.TRUE.equals(updateOnSave)) {
				UmlGenModelExporter.exportGenModelForPackage(pkg, false, sub.newChild(80), ui);
			}

			return skip;
		}
		return false;
	}

	/**
	 * Returns the stored update-on-save choice. When none is stored and the workbench is
	 * interactive, it asks and then re-reads it. Null means still undecided, and a failed prompt
	 * yields false.
	 */
	private Boolean resolveGenerateOnSave(final IAdaptable ui, final Package pkg, final boolean ecoreModel,
			SubMonitor completeMonitor) {
		Boolean updateOnSave = null;
		if (ecoreModel) {
			updateOnSave = UmlGenModelExporter.getUpdateEcoreOnSave(pkg);
			boolean codegenFailed = false;
			if (updateOnSave == null && UmlLabPlugin.isInteractive()) {
				final IProgressMonitor promptMonitor = completeMonitor.newChild(20);
				try {
					promptGenerateOnSave(pkg, promptMonitor, ui);
					updateOnSave = UmlGenModelExporter.getUpdateEcoreOnSave(pkg);
				} catch (CoreException e) {
					StatusLog.getInstance().log(e.getStatus());
					codegenFailed = true;
				}
				promptMonitor.done();
				// Resets the remaining work to 100 after the prompt, so the later newChild(80) is
				// measured against a fresh budget.
				completeMonitor.setWorkRemaining(100);
			}

			if (codegenFailed) {
				updateOnSave = false;
			}
		}
		return updateOnSave;
	}

	private void promptGenerateOnSave(final org.eclipse.uml2.uml.Package pkg, IProgressMonitor monitor,
			IAdaptable adaptable) throws CoreException {
		// This single-element array carries the answer out of the anonymous runnable. Null means
		// the dialog closed without Yes or No.
		final Boolean[] doGenerateCode = new Boolean[1];

		Runnable jobBody = new Runnable() {
			@Override
			public void run() {
				final Shell shell = UmlLabPlugin.findActiveShell();

				final StringBuilder text = new StringBuilder();
				text.append("Ecore support is available for this model.");
				text.append("\n\n");
				text.append("Do you want to automatically export/update an EMF Ecore model and genmodel on save?");
				final IPreferenceStore store = com.velmetia.obf.workbench.UmlLabPlugin.getInstance().getPreferenceStore();
				// The toggle starts from the stored GenerateCodeOnSave preference, or true when
				// the store has no such key.
				final Boolean defaultValue = store.contains("com.velmetia.codegen.common.GenerateCodeOnSave")
						? store.getBoolean("com.velmetia.codegen.common.GenerateCodeOnSave") : true;
				final MessageDialogWithToggle toggleDialog = new MessageDialogWithToggle(shell,
						"Generate Ecore Artifacts", null, text.toString(), MessageDialog.QUESTION,
						new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, "Customize Export >>" },
						0, "Generate Code on Save", defaultValue) {
					private int selectedButtonIndex;

					// Builds the buttons in columns of unequal width, then indents the button with
					// id 2 by 7 horizontal dialog units.
					@Override
					protected void createButtonsForButtonBar(Composite parent) {
						((GridLayout) parent.getLayout()).makeColumnsEqualWidth = false;
						super.createButtonsForButtonBar(parent);
						Button extraButton = getButton(2);
						final int indent = convertHorizontalDLUsToPixels(7);
						((GridData) extraButton.getLayoutData()).horizontalIndent = indent;
					}

					@Override
					protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
						if ("Customize Export >>".equals(label)) {
							this.selectedButtonIndex = id;
						}
						return super.createButton(parent, id, label, defaultButton);
					}

					@Override
					protected void buttonPressed(int buttonId) {
						// The customize button opens the export dialog and returns without calling
						// super, so the question dialog stays open and that press yields no
						// result.
						if (buttonId == this.selectedButtonIndex) {
							openExportDialog(pkg);
							return;
						}
						super.buttonPressed(buttonId);
					}
				};
				int dialogState = toggleDialog.open();
				Boolean state;
				// Yes and No record the answer and the toggle state. Any other return, such as
				// closing the dialog, leaves both null, so nothing is stored.
				switch (dialogState) {
				case IDialogConstants.YES_ID:
					doGenerateCode[0] = true;
					state = toggleDialog.getToggleState();
					break;
				case IDialogConstants.NO_ID:
					doGenerateCode[0] = false;
					state = toggleDialog.getToggleState();
					break;
				default:
					state = null;
					doGenerateCode[0] = null;
					break;
				}

				if (state != null) {
					store.setValue("com.velmetia.codegen.common.GenerateCodeOnSave", state);
				}
			}
		};

		final IWorkspaceRunnable operation = UmlGenModelExporter.wrapForDisplay(UmlLabPlugin.getDisplay(adaptable),
				jobBody);
		// Runs the dialog body as a workspace operation holding the exporter's workspace rule. The
		// answer is read only after this returns.
		ResourcesPlugin.getWorkspace().run(operation, UmlGenModelExporter.getWorkspaceRule(), 0, monitor);

		if (doGenerateCode[0] != null) {
			// remember the choice in the Ecore preferences
			EcoreEnvironment.execute(new Runnable() {
				@Override
				public void run() {
					final boolean boolValue = doGenerateCode[0];
					EcoreUiPlugin.getDefault().getPreferenceStore().setValue("updateEcoreOnSave", boolValue);
				}
			}, "Update Ecore options");
		}
	}

	private void openExportDialog(final org.eclipse.uml2.uml.Package pkg) {
		final Shell shell = UmlLabPlugin.findActiveShell();
		UmlGenModelExporter.exportGenModelForPackage(pkg, true, null, OperationRunner.createAdaptable(null, shell));
	}

	@Override
	public ISchedulingRule getSchedulingRule(Package pkg) {
		if (pkg != null) {
			final Boolean updateOnSave = UmlGenModelExporter.getUpdateEcoreOnSave(pkg);
			final boolean skip = CodeGenSettings.isGenerateCodeOnSave(pkg);

			// A rule is needed when the choice is undecided (a prompt may run), when it is on, or
			// when generate-code-on-save is set. An explicit false with that setting off, or a
			// null package, gives no rule.
			if (updateOnSave == null || updateOnSave || skip) {
				return UmlGenModelExporter.getWorkspaceRule();
			}
		}
		return null;
	}

}
