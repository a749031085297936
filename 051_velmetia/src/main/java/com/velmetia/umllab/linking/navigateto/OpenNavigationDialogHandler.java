/*
 * Command handler that opens a CacheStatusDialog on the shell that UmlLabPlugin reports as active.
 */
package com.velmetia.umllab.linking.navigateto;

import com.velmetia.obf.workbench.UmlLabPlugin;
import com.velmetia.obf.cachestatus.CacheStatusDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;

public class OpenNavigationDialogHandler extends AbstractHandler {


	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		final Shell shell = UmlLabPlugin.getActiveShell();
		// asyncExec queues the dialog on the display thread, so execute returns null right away
		// instead of waiting for the dialog.
		shell.getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				CacheStatusDialog dialog = new CacheStatusDialog(shell);
				dialog.open();
			}
		});
		
		return null;
	}

}
