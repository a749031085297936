package com.velmetia.umllab.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler for toggling the sorting of the tree view.
 */
public class ToggleSortingHandler extends AbstractHandler {

	/**
	 * The command id for toggling the sorting mode.
	 */
	public static final String TOGGLE_SORTING_COMMAND_ID = "com.velmetia.umllab.ui.views.treeview.toggleSortingCommand";

	public ToggleSortingHandler() {
		super();
	}

	/**
	 * Executes the toggle command by negating the current state.
	 * 
	 * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Flips the command's registered toggle state. The previous value it returns is not used.
		HandlerUtil.toggleCommandState(event.getCommand());
		return null;
	}

}
