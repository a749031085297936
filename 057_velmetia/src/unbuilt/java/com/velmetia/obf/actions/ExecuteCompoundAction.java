/*
 * When run from a diagram editor, executes the unhide-all command and then the containment command
 * as one compound command on the editor's command stack, so a single undo reverts both. Any other
 * active part makes the action do nothing.
 */
package com.velmetia.obf.actions;

import com.velmetia.diagrams.commands.ContainmentCommand;
import com.velmetia.diagrams.commands.UnhideAllCommand;
import com.velmetia.diagrams.editor.DiagramEditor;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.action.IAction;

public class ExecuteCompoundAction extends BaseActionDelegate {

	public ExecuteCompoundAction() {
	}

	public void run(IAction action) {
		if (getActivePart() instanceof DiagramEditor) {
			DiagramEditor editor = (DiagramEditor)this.getActivePart();
			CommandStack stack = (CommandStack)editor.getAdapter(CommandStack.class);
			CompoundCommand cmd = new CompoundCommand();
			cmd.add(new UnhideAllCommand(editor));
			cmd.add(new ContainmentCommand(editor));
			stack.execute(cmd);
		}
	}



}
