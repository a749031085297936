package com.velmetia.diagrams.commands;

import com.velmetia.diagrams.ChildModel;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagrams.editpart.Messages;
import com.velmetia.obf.creation.FindOrCreateStyleCommand;

/**
 * Writes the inverse of hidden into the style's visible flag.
 */
public class SetVisualVisibilityCommand extends ViewCommand {

	private final boolean hidden;

	public SetVisualVisibilityCommand(DiagramEditor editor, boolean hidden) {
		this(editor, null, hidden);
	}

	public SetVisualVisibilityCommand(DiagramEditor editor, ChildModel viewer, boolean hidden) {
		super(hidden ? Messages.SetVisualVisibilityCommand_0
				: Messages.SetVisualVisibilityCommand_1, viewer, editor);
		this.hidden = hidden;
	}

	@Override
	public void execute() {
		ChildModel childModel = getChildModel();
		if (childModel != null) {
			// The created style must end up attached to the child model, because getStyle is read
			// again on the next line.
			if (childModel.getStyle() == null) {
				new FindOrCreateStyleCommand(getEditor(), childModel).execute();
			}
			childModel.getStyle().setVisible(!hidden);
		}
	}

}
