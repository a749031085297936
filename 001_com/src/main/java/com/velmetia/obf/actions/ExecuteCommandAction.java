/*
 * Runs an unhide-all followed by a diagram refresh as one compound command on the editor's command
 * stack, so both steps are executed and undone together; parts that are not a DiagramEditor are
 * ignored.
 */
package com.velmetia.obf.actions;

import com.velmetia.command.RefreshDiagramCommand;
import com.velmetia.command.UnhideAllCommand;
import com.velmetia.editor.DiagramEditor;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.action.IAction;

public class ExecuteCommandAction extends TargetPartActionDelegate {
	public void run(IAction action) {
		if (getTargetPart() instanceof DiagramEditor) {
			DiagramEditor editor = (DiagramEditor) getTargetPart();
			CommandStack cmdStack = (CommandStack) editor.getAdapter(CommandStack.class);
			CompoundCommand cmd = new CompoundCommand();
			cmd.add(new UnhideAllCommand(editor));
			cmd.add(new RefreshDiagramCommand(editor));
			cmdStack.execute(cmd);
		}
	}
}
