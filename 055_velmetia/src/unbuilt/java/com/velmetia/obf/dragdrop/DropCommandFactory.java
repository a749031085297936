/*
 * Turns a drop request into a reverse engineering command for the dropped files, choosing the mode
 * from the request's detail value.
 */
package com.velmetia.obf.dragdrop;

import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.commands.DropHandler;
import com.velmetia.obf.core.ContributionRegistry;
import com.velmetia.obf.requests.DropRequest;
import com.velmetia.obf.resources.Adapters;
import com.velmetia.obf.reverse2.ReverseEngineerCommand;
import com.velmetia.obf.reverse2.ReverseEngineerCommand.ReverseMode;

import java.util.List;

import org.eclipse.gef.commands.Command;

public class DropCommandFactory implements DropHandler {

	public Command createCommand(DropRequest request, com.velmetia.obf.editor.DiagramTarget target) {

		// No command is produced while the registry is disabled or when none of the dropped data
		// adapts to files.
		if (!ContributionRegistry.getDefault().isEnabled()) {
			return null;
		}
		List<FileModel> files = Adapters.adaptDropData(request.getData());
		
		if (files.isEmpty()) {
			return null;
		}

		ReverseMode mode;
		// Detail 1 forces reversing, 4 forces adding to the model only, and any other value uses
		// the default mode.
		switch (request.getDetail()) {
		case 1:
			mode = ReverseMode.FORCE_REVERSE; 
			break;
		case 4: 
			mode = ReverseMode.FORCE_REVERSE_BUT_ADD_TO_MODEL_ONLY;
			break;
		default:
			mode = ReverseMode.DEFAULT;
		}

		Command result = new ReverseEngineerCommand(files, target, request.getLocation(), mode);
		return result;
	}
}
