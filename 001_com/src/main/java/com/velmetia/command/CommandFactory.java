package com.velmetia.command;

import org.eclipse.gef.commands.Command;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.request.DropRequest2;

/**
 * <code>CommandFactory</code> is used for creating commands based on
 * a request. 
 */

public interface CommandFactory {
	/**
	 * Creates a command for the given request.
	 * @param request A request handler with details needed for the action.
	 * @param editor The editor part actually handling the action.
	 * @return The command implementing the action.
	 */
	Command createCommand(DropRequest2 request, DiagramEditor editor);
}
