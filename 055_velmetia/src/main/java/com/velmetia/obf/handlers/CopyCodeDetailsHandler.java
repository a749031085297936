package com.velmetia.obf.handlers;

import com.velmetia.obf.files.ModelFiles;
import com.velmetia.obf.reverse.CommandFactory;
import com.velmetia.obf.transactions.ModelTransactions;
import com.velmetia.obf.ui.ShellRunnable;
import com.velmetia.obf.ui.UiUtil;
import com.velmetia.obf.util.PluginJob;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.uml2.uml.Package;

public class CopyCodeDetailsHandler extends AbstractHandler {

	private static final String TITLE = "Copy Code Details";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		final List<IFile> files = ModelFiles.getSelectedFiles(event);
		// A null or empty selection returns before any dialog is shown.
		if (files == null || files.size() == 0) return null;
		UiUtil.runInUi(new ShellRunnable() {
			@Override public void run() {
				
				// Cancelling the confirmation leaves every model unchanged.
				if (!MessageDialog.openConfirm(getShell(), TITLE, 
						"UML Lab's Round-Trip-Engineering NG keeps information about code formatting and member ordering. This data is stored in the project's " +
						"metadata directory. \n" +
						"There are however scenarios when sharing this information is required. In these cases UML Lab can create a copy of the data whenever the UML model is stored.\n\n" +
						"Would you like to toggle this feature now?"))
					return;

				PluginJob job = new PluginJob(CommandFactory.getInstance(), TITLE) {
					@Override protected IStatus run(IProgressMonitor monitor) {
						copyDetails(files, monitor);
						return Status.OK_STATUS;
					}
				};
				job.schedule();
			}
		});
		return null;
	}

	/**
	 * Each model is toggled on its own state, so a mixed selection ends with some models shared
	 * and others not.
	 */
	private void copyDetails(List<IFile> files, IProgressMonitor monitor) {
		for (IFile file : files) {
			final Package model = ModelFiles.loadModel(file, monitor);
			if (model != null) {
				// One-element array so the anonymous Runnable can hand the new state back, since
				// captured locals must be final.
				final boolean[] toggled = new boolean[1];
				ModelTransactions.run(new Runnable() {
					@Override public void run() {
						boolean enabled = com.velmetia.obf.details.CodeDetailsSharing.isShared(model);
						com.velmetia.obf.details.CodeDetailsSharing.setShared(model, !enabled);
						toggled[0] = !enabled;
					}
				}, TITLE);
				
				// The copy is written or deleted after the transaction has set the flag, following
				// the new state.
				if (toggled[0]) {
					com.velmetia.obf.details.CodeDetailsSharing.writeCopy(model);
				} else  {
					com.velmetia.obf.details.CodeDetailsSharing.deleteCopy(model);
				}
			}
		}
	}
}
