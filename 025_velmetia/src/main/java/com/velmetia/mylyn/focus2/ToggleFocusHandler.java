package com.velmetia.mylyn.focus2;

import com.velmetia.obf.focus.FocusDiagramUtil;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler for the focus toggle of a focus diagram
 * 
 */
public class ToggleFocusHandler extends AbstractFocusHandler {
	
	/**
	 * Name of the editor part property that is re-evaluated after toggling
	 */
	private static final String FOCUSED_KEY = "focused";
	
	public static final String TOGGLE_FOCUS_COMMAND = "com.velmetia.diagrams.classdiagram.mylyn.toggleFocusDiagram";

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		// This command's own state is flipped first; Extend Focus is then cleared so the two modes
		// exclude each other.
		HandlerUtil.toggleCommandState(event.getCommand());
		if (FocusDiagramUtil.isExtendFocus(null)) {
			// Clear Extend Focus if it has been set!
			toggleCommandState(ToggleExtendFocusHandler.TOGGLE_EXTEND_FOCUS_COMMAND);
		}
		// Same order as the extend handler: diagram, then the focused property, then the combo
		// icon.
		refreshDiagram();
		fireEvaluation(event, FOCUSED_KEY);
		refreshCommandCombo();
		return null;
	}
	
}
