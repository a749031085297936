package com.velmetia.diagrams.handlers;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.uml2.uml.Dependency;

import com.velmetia.editor.commands.ConnectionCommand;
import com.velmetia.editor.commands.CreateDependencyCommand;
import com.velmetia.editor.commands.LinkCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.tools.ToolInput;

/**
 * Handles the command to create a <code>Dependency</code>.
 * 
 */
public class CreateDependencyHandler extends ConnectionCreationHandler {

	/**
	 * Handler to be called when a drag operation on an editor creates a link in an attempt to create a dependency.
	 * 
	 * @param event
	 *            the execution event fired by the framework
	 */
	public Object execute(ExecutionEvent event) {
		// The context may be null; applyConnection then logs and returns without creating
		// anything.
		ToolInput<?> context = getRequestContext(event);
		// The label becomes the undo label of the new dependency command.
		applyConnection(context, "Create Dependency");
		return null;
	}

	/**
	 * <p>
	 * Creates the dependency creation command.
	 * </p>
	 * <p>
	 * Can be overridden in special cases.
	 * </p>
	 * 
	 * @param editor
	 *            the editor
	 * @return the created command
	 */
	protected LinkCommand<Dependency> createDependencyCommand(DiagramEditor editor) {
		// createConnectionCommand delegates here, so overriding this changes the command used for
		// dependency drags.
		return new CreateDependencyCommand(editor);
	}

	@Override
	protected ConnectionCommand<?, ?> createConnectionCommand(DiagramEditor editor) {
		return createDependencyCommand(editor);
	}

}
