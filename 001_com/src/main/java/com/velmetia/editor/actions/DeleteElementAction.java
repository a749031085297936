/*
 * Replaces GEF's delete behaviour: running the action executes a workbench command through the
 * part's handler service instead of GEF's own delete command. The constructors only pass through
 * to DeleteAction.
 */
package com.velmetia.editor.actions;

import com.velmetia.logging.UmlLabLogger;

import org.eclipse.gef.ui.actions.DeleteAction;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.handlers.IHandlerService;

public class DeleteElementAction extends DeleteAction {

	public DeleteElementAction(IWorkbenchPart part) {
		super(part);
	}

	public DeleteElementAction(IEditorPart part, String commandId) {
		super(part, commandId);
	}

	public DeleteElementAction(IEditorPart part) {
		super(part);
	}

	public void run() {
		IWorkbenchPartSite site = getWorkbenchPart().getSite();
		IHandlerService hs = site
				.getService(IHandlerService.class);

		try {
			// The null event means the handler gets no triggering event. Any failure to find or
			// run the command is logged and swallowed, not propagated to the caller.
			hs.executeCommand(
					"com.velmetia.diagrams.editor.deleteElementCommand",
					null);
		} catch (Exception e) {
			UmlLabLogger.getInstance().log("Error hiding element", e);
		}
	}

}
