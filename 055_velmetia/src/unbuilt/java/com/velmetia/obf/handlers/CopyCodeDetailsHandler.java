/*
 * Toggles, per selected model, whether its code details are copied alongside the model. The user
 * first confirms a dialog shown asynchronously. A background job then loads each file's model and
 * flips the copy flag through UiRunner. Depending on the new flag, it then either copies the code
 * layout or deletes the copied details.
 */
package com.velmetia.obf.handlers;

import com.velmetia.codegen.ui.handlers.SelectionUtil;
import com.velmetia.obf.reverseui.ReversePlugin;
import com.velmetia.obf.ui.UiRunner;
import com.velmetia.umllab.ui.ShellRunnable;
import com.velmetia.umllab.ui.UmlLabPlugin;
import com.velmetia.emf.util.BundleJob;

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
		final List<IFile> files = SelectionUtil.getSelectedFiles(event);
		// An empty or null selection returns before any dialog is shown.
		if (files == null || files.size() == 0) return null;
		UmlLabPlugin.runAsync(new ShellRunnable() {
			@Override public void run() {
				
				// Cancelling the confirmation ends the command with no job scheduled.
				if (!MessageDialog.openConfirm(getShell(), TITLE, 
						"UML Lab's Round-Trip-Engineering NG keeps information about code formatting and member ordering. This data is stored in the project's " +
						"metadata directory. \n" +
						"There are however scenarios when sharing this information is required. In these cases UML Lab can create a copy of the data whenever the UML model is stored.\n\n" +
						"Would you like to toggle this feature now?"))
					return;

				BundleJob job = new BundleJob(ReversePlugin.getDefault(), TITLE) {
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

	private void copyDetails(List<IFile> files, IProgressMonitor monitor) {
		for (IFile file : files) {
			final Package model = SelectionUtil.loadModel(file, monitor);
			if (model != null) {
				// A one-element array carries the new flag out of the anonymous runnable, which
				// can only capture final locals. If copying was off, it is switched on and the
				// layout is copied; if it was on, it is switched off and the copied details are
				// deleted.
				final boolean[] toggled = new boolean[1];
				UiRunner.run(new Runnable() {
					@Override public void run() {
						boolean enabled = com.velmetia.layout.CodeDetailsFiles.isCopyCodeDetailsEnabled(model);
						com.velmetia.layout.CodeDetailsFiles.setCopyCodeDetails(model, !enabled);
						toggled[0] = !enabled;
					}
				}, TITLE);
				
				if (toggled[0]) {
					com.velmetia.layout.CodeDetailsFiles.copyCodeLayout(model);
				} else  {
					com.velmetia.layout.CodeDetailsFiles.deleteCodeDetails(model);
				}
			}
		}
	}
}
