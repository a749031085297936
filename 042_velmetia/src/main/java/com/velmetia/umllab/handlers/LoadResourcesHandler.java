package com.velmetia.umllab.handlers;

import com.velmetia.umllab.dialogs.LoadResourcesDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler allowing a user to select a set of resources and load them into the
 * model explorer.
 */
public class LoadResourcesHandler extends AbstractHandler {

	public LoadResourcesHandler() {
		super();
	}


	/**
	 * Opens a resource selection dialog and loads all selected resources.
	 * 
	 * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The dialog does the loading itself. Its return code is not used, so the handler returns
		// null whether the user loads or cancels.
		new LoadResourcesDialog(HandlerUtil.getActiveShell(event)).open();
		return null;
	}
}
