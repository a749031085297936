package com.velmetia.mylyn.focus2;

import com.velmetia.mylyn.focus.FocusPlugin;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.focus.FocusDiagramUtil;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.services.IEvaluationService;

/**
 * Base for the focus toggle handlers, with shared helpers to refresh the diagram, re-evaluate
 * handler state and update the combo icon.
 */
public abstract class AbstractFocusHandler extends AbstractHandler {

	/**
	 * Asks the plugin's focus listener to refresh the active diagram
	 */
	protected void refreshDiagram() {
		FocusPlugin.getInstance().getFocusListener().refocusAll();
	}

	/**
	 * Notifies the Handler State system that something has changed.
	 * 
	 * @param event
	 *            the {@link ExecutionEvent} used to find the workbench window
	 * @param propertyName
	 *            the name of the editor part property to re-evaluate
	 */
	protected void fireEvaluation(final ExecutionEvent event, final String propertyName) {
		final IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		// Without a window nothing is re-evaluated; the property name is appended to a fixed
		// prefix, so "focused" requests "...mylyn.editorPart.focused".
		if (window != null) {
			final IEvaluationService evaluationService = window
					.getService(IEvaluationService.class);
			evaluationService.requestEvaluation(
					"com.velmetia.diagrams.classdiagram.mylyn.editorPart." + propertyName);
		}
	}

	protected void refreshCommandCombo() {
		final ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
		// A null filter refreshes every UI element of the combo command, so each one gets its icon
		// recomputed.
		commandService.refreshElements(FocusCommandComboHandler.COMBO_COMMAND_ID, null);
	}

	protected void toggleCommandState(final String commandId) {
		final Command command = FocusDiagramUtil.getCommand(commandId);
		// A failed toggle is only logged, so callers still go on to refresh the diagram and combo.
		try {
			HandlerUtil.toggleCommandState(command);
		} catch (final Exception e) {
			UmlLabLogger.getInstance().log("Failed to toggle command '" + commandId + "'", e);
		}

	}
}
