package com.velmetia.comments;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;

/**
 * Provides the command for deleting an element.
 */
public interface DeleteCommandProvider {
	/**
	 * Create the delete command for the specified delete request.
	 * 
	 * @param deleteRequest the delete request
	 * @return the command for the delete action
	 */
	Command createDeleteCommand(GroupRequest deleteRequest);
}
