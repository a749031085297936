/*
 * Handles a toggle command whose parameter carries a filter ID. It flips the command's toggle
 * state right away. It then runs the filter change and a ContainmentCommand as one compound
 * command on the editor's command stack, so both share one label.
 */
package com.velmetia.diagrams.filters;

import com.velmetia.diagrams.commands.ContainmentCommand;
import com.velmetia.command.EditorCommand;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.obf.handlers.EditorHandler;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.ui.handlers.HandlerUtil;

public class ToggleFilterHandler extends EditorHandler {
	
	private static final String PARAM_ID = "com.velmetia.diagrams.editor.gef.activatefilter.param1";
	
	@Override
	public void execute(ExecutionEvent event, final DiagramEditor editor)
			throws ExecutionException {
		final String paramValue = event.getParameter(PARAM_ID);
		// Without a filter ID the handler returns before the toggle state is flipped, so nothing
		// changes.
		if (paramValue == null) return;
		
		Command command = event.getCommand();
		String name;
		try {
			name = command.getName();
		} catch (NotDefinedException e) {
			// This fallback label names the compound command when the command has no defined name.
			name = "(De-)Activate Filter";
		}
		
		final FilterManager filterManager = (FilterManager)editor.getAdapter(FilterManager.class);
		// HandlerUtil.toggleCommandState returns the state before flipping it. So a toggle that
		// was true leads to deactivateFilter, and one that was false leads to activateFilter.
		final boolean wasActive = HandlerUtil.toggleCommandState(command);
		CommandStack commandStack = (CommandStack)editor.getAdapter(CommandStack.class);
		
		CompoundCommand compoundCommand = new CompoundCommand(name);
		
		// add filter (de)activation command
		compoundCommand.add(
			new EditorCommand(name, editor) {
				@Override
				public void execute() {
					if (wasActive)
						filterManager.deactivateFilter(paramValue);
					else
						filterManager.activateFilter(paramValue);
				}
			});
		// Added after the filter command, so it runs once the filter's activation or deactivation
		// has been applied.
		compoundCommand.add(new ContainmentCommand(editor));
		
		commandStack.execute(compoundCommand);
	}
	
}
