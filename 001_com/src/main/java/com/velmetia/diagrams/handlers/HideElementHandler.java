package com.velmetia.diagrams.handlers;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.command.SetVisibilityCommand;
import com.velmetia.editor.DiagramEditor;

/**
 * Hides the selected elements.
 * 
 */
public class HideElementHandler extends AbstractDiagramHandler {

	/** ID of this command. */
	public static final String COMMAND_ID = "com.velmetia.diagrams.editor.gef.hideElementCommand"; //$NON-NLS-1$

	@Override
	public void executeOnEditor(ExecutionEvent event, DiagramEditor editor) {
		// An empty selection gives an empty compound command.
		List<DiagramObject> selectedModels = this.getSelectedModels(event);
		Command command = this.createHideCommand(editor, selectedModels);

		// The editor must be non-null here. DeleteElementHandler also calls this directly when the
		// user chooses Hide.
		CommandStack commandStack = (CommandStack) editor.getAdapter(CommandStack.class);
		if (commandStack != null) {
			commandStack.execute(command);
		}
	}

	/**
	 * <p>
	 * Indirection to create the hide command.
	 * </p>
	 * <p>
	 * Can be overridden in derived classes if the actual command should be different.
	 * </p>
	 * 
	 * @param editor
	 *            the editor
	 * @param selectedModels
	 *            the models to hide
	 * @return the created command
	 */
	protected Command createHideCommand(DiagramEditor editor, List<? extends DiagramObject> selectedModels) {
		// All visibility changes go into one compound command, so a single undo restores every
		// hidden element.
		CompoundCommand command = new CompoundCommand();
		for (DiagramObject diagramElement : selectedModels) {
			command.add(new SetVisibilityCommand(editor, diagramElement, true));
		}
		return command;
	}

}
