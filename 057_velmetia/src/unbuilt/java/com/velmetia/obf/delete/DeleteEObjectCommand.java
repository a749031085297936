package com.velmetia.obf.delete;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.command.EditorCommand;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Removes the element from its owner in the Model.
 * 
 */
public class DeleteEObjectCommand extends EditorCommand {

	private final DiagramObject target;

	/**
	 * 
	 * @param target
	 *            The Element that should be deleted.
	 */
	public DeleteEObjectCommand(DiagramEditor editor, DiagramObject target, String labelSuffix) {
		super(EditorMessages.DeleteElementCommand_0 + labelSuffix, editor);
		// Rejecting null here means execute needs no null check. The label is built before this
		// check because super must run first.
		if (target == null) {
			throw new IllegalArgumentException("cannot delete null");
		}
		this.target = target;
	}

	@Override
	public void execute() {
		// EcoreUtil.remove detaches the target from its container, or from its resource if it has
		// no container.
		EcoreUtil.remove(target);
	}
}
