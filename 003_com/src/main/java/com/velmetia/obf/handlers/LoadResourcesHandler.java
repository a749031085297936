/*
 * Handles a command by opening a LoadResourcesDialog on the shell that is active when the command
 * runs. Any loading happens inside the dialog's own processing. The dialog's return code is not
 * inspected, and the handler returns null.
 */
package com.velmetia.obf.handlers;

import com.velmetia.obf.dialogs.LoadResourcesDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.emf.common.ui.dialogs.ResourceDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class LoadResourcesHandler
	extends AbstractHandler
{
	public LoadResourcesHandler()
	{
		super();
	}

	@Override
	public Object execute(ExecutionEvent event)
		throws ExecutionException
	{
		Shell shell = HandlerUtil.getActiveShell(event);
		ResourceDialog dialog = new LoadResourcesDialog(shell);

		dialog.open();

		return null;
	}
}
