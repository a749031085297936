package com.velmetia.obf.editing;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.requests.CreateRequest;

import org.eclipse.gef.commands.Command;

/**
 * Gives the command that carries out a creation request in a diagram editor.
 */
public interface CommandPolicy {

	/**
	 * @return the command, or null when this policy does not handle the request
	 */
	Command createCommand(CreateRequest request, DiagramEditor domain);
}
