/*
 * Shows or hides a diagram object by writing the inverse of the hidden flag into its style; the
 * flag also picks which of two labels names the command.
 */
package com.velmetia.diagrams.commands;

import com.velmetia.command.ResultAwareCommand;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.obf.creation.FindOrCreateStyleCommand;

public class SetVisualVisibilityCommand extends ResultAwareCommand {

	private final boolean hidden;

	public SetVisualVisibilityCommand(DiagramEditor editor, boolean hidden) {
		this(editor, null, hidden);
	}

	public SetVisualVisibilityCommand(DiagramEditor editor, DiagramObject viewer, boolean hidden) {
		super(hidden ? EditorMessages.SetVisualVisibilityCommand_0
				: EditorMessages.SetVisualVisibilityCommand_1, viewer, editor);
		this.hidden = hidden;
	}

	@Override
	public void execute() {
		DiagramObject childModel = getChildModel();
		if (childModel != null) {
			// A missing style is created first; the style is then read again from the object, not
			// taken from the creation command's result.
			if (childModel.getStyle() == null) {
				new FindOrCreateStyleCommand(getEditor(), childModel).execute();
			}
			childModel.getStyle().setVisible(!hidden);
		}
	}

}
