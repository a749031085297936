/*
 * One toolbar combo toggles either plain focus or extend focus for class diagrams. execute toggles
 * whichever of the two the active editor reports as on, or else the last used one, then refreshes
 * the combo and the diagram. Refreshing the combo leads to updateElement, which picks the icon
 * from the same two states and from currentCommandId.
 */
package com.velmetia.mylyn.focus2;

import com.velmetia.mylyn.focus.FocusPlugin;
import com.velmetia.obf.focus.FocusDiagramUtil;

import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;

/**
 * Handler for a Combo Command that allows toggling Focus Mode or Extend Focus
 * 
 */
public class FocusCommandComboHandler extends AbstractFocusHandler implements IElementUpdater {

	public static final String COMBO_COMMAND_ID = "com.velmetia.diagrams.classdiagram.mylyn.toggleFocusCommandCombo";
	/**
	 * Last mode toggled through this combo; null until the first execute, which then defaults it
	 * to plain focus. It lets the icon show that mode while neither is on.
	 */
	private String currentCommandId;

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		/*
		 * Toggle whichever mode is active in the editor, else the last used one.
		 */
		IEditorPart activeEditor = HandlerUtil.getActiveEditor(event);
		if (FocusDiagramUtil.isCommandToggled(ToggleFocusHandler.TOGGLE_FOCUS_COMMAND, activeEditor)) {
			currentCommandId = ToggleFocusHandler.TOGGLE_FOCUS_COMMAND;
			toggleCommandState(ToggleFocusHandler.TOGGLE_FOCUS_COMMAND);
		} else if (FocusDiagramUtil.isCommandToggled(ToggleExtendFocusHandler.TOGGLE_EXTEND_FOCUS_COMMAND, activeEditor)) {
			currentCommandId = ToggleExtendFocusHandler.TOGGLE_EXTEND_FOCUS_COMMAND;
			toggleCommandState(ToggleExtendFocusHandler.TOGGLE_EXTEND_FOCUS_COMMAND);
		} else {
			if (currentCommandId == null) {
				// Default to the Focus Action
				currentCommandId = ToggleFocusHandler.TOGGLE_FOCUS_COMMAND;
			}
			toggleCommandState(currentCommandId);
		}
		refreshCommandCombo();
		refreshDiagram();
		return null;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void updateElement(UIElement element, Map map) {
		// States are read with a null editor here, while execute passes the active editor.
		boolean isFocus = FocusDiagramUtil.isCommandToggled(ToggleFocusHandler.TOGGLE_FOCUS_COMMAND, null);
		boolean isExtendFocus = FocusDiagramUtil.isCommandToggled(ToggleExtendFocusHandler.TOGGLE_EXTEND_FOCUS_COMMAND,
				null);
		ImageRegistry imageRegistry = FocusPlugin.getInstance().getImageRegistry();
		ImageDescriptor icon = null;
		// A pressed icon marks a mode that is on; plain focus wins if both report on.
		if (isFocus) {
			icon = imageRegistry.getDescriptor("focus-pressed-23x23.gif");
		} else if (isExtendFocus) {
			icon = imageRegistry.getDescriptor("focus-plus-pressed-23x23.gif");
		} else {
			if (ToggleExtendFocusHandler.TOGGLE_EXTEND_FOCUS_COMMAND.equals(currentCommandId)) {
				icon = imageRegistry.getDescriptor("focus-plus-23x23.gif");
			} else {
				icon = imageRegistry.getDescriptor("focus-23x23.gif");
			}
		}
		element.setIcon(icon);

	}
}
