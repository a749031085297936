/*
 * Each run flips the boolean toggle state of the command that triggered it, through
 * HandlerUtil.toggleCommandState, and returns null. ID holds a command identifier string for other
 * code to refer to.
 */
package com.velmetia.obf.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

public class ToggleSortingHandler
	extends AbstractHandler
{
	public static final String ID = "com.velmetia.umllab.ui.views.treeview.toggleSortingCommand";
	public ToggleSortingHandler()
	{
		super();
	}
	@Override
	public Object execute(ExecutionEvent event)
		throws ExecutionException
	{
		HandlerUtil.toggleCommandState(event.getCommand());
		return null;
	}
}
