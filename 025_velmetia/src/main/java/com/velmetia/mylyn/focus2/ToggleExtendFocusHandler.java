package com.velmetia.mylyn.focus2;

import com.velmetia.obf.focus.FocusDiagramUtil;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler for the 'Extend Focus' Button
 * 
 */
public class ToggleExtendFocusHandler extends AbstractFocusHandler {

	/**
	 * Name of the editor part property that is re-evaluated after toggling
	 */
	private static final String EXTEND_FOCUS_KEY = "extendFocus";
	public static final String TOGGLE_EXTEND_FOCUS_COMMAND = "com.velmetia.diagrams.classdiagram.mylyn.toggleExtendFocus";

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		// This command's own state is flipped first; plain focus is then switched off so both
		// modes are never active together.
		HandlerUtil.toggleCommandState(event.getCommand());
		if (FocusDiagramUtil.isCommandToggled(ToggleFocusHandler.TOGGLE_FOCUS_COMMAND,
				HandlerUtil.getActiveEditor(event))) {
			/*
			 * Leave plain focus mode if it is active
			 */
			toggleCommandState(ToggleFocusHandler.TOGGLE_FOCUS_COMMAND);
		}

		// Order: redraw the diagram, re-evaluate the extendFocus property, then update the combo
		// icon.
		refreshDiagram();
		fireEvaluation(event, EXTEND_FOCUS_KEY);
		refreshCommandCombo();
		return null;
	}
}
