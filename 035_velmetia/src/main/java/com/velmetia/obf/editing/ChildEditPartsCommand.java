package com.velmetia.obf.editing;

import com.velmetia.command.EditorCommand;
import com.velmetia.editor.DiagramEditor;

import java.util.Collections;
import java.util.List;

import org.eclipse.gef.EditPart;

/**
 * Refreshes the children of changed edit parts, so that each child is laid out again within its
 * parent's new bounds. Runs after the change, in the same compound command.
 */
public class ChildEditPartsCommand extends EditorCommand {

	/** Whether the children's own children are refreshed too, rather than the direct children only. */
	private final boolean deep;

	private List<?> editParts = Collections.emptyList();

	public ChildEditPartsCommand(DiagramEditor editor, boolean deep) {
		super("Refresh children", editor); //$NON-NLS-1$
		this.deep = deep;
	}

	/**
	 * @param editParts the changed parts; items that are no edit parts are skipped
	 */
	public void setEditParts(List<?> editParts) {
		this.editParts = editParts;
	}

	@Override
	public void execute() {
		for (Object part : editParts) {
			if (part instanceof EditPart) {
				refreshChildren((EditPart) part);
			}
		}
	}

	private void refreshChildren(EditPart part) {
		for (Object child : part.getChildren()) {
			if (deep) {
				refreshChildren((EditPart) child);
			}
			((EditPart) child).refresh();
		}
	}
}
