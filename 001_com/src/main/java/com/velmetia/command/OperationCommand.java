/*
 * Wraps a UmlCommand so it can run as an editor command. The operation is passed in directly or
 * built from arguments by the OperationExecutor singleton, gets the editor's operation context
 * when constructed, and is run through the same executor when the command executes.
 */
package com.velmetia.command;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UmlCommand;

/**
 * Implements a {@link Command} containing an {@link UmlCommand}, which is run
 * by {@link #execute()}.
 */
public class OperationCommand extends EditorCommand {

	private UmlCommand<? extends UmlCommand.UmlCommandArguments> operation;

	public OperationCommand(DiagramEditor editor, UmlCommand.UmlCommandArguments command) {
		this(editor, createOperation(command));
	}

	private static UmlCommand<? extends UmlCommand.UmlCommandArguments> createOperation(
			UmlCommand.UmlCommandArguments command) {
		return OperationExecutor.getInstance().createOperation(
				command);
	}

	public OperationCommand(DiagramEditor editor, UmlCommand<? extends UmlCommand.UmlCommandArguments> operation) {
		super(EditorMessages.OperationCommand_0, editor);
		this.operation = operation;
		// The editor's operation context is attached to the operation once, at construction.
		this.operation.addContext(editor.getOperationContext());
	}

	public UmlCommand<? extends UmlCommand.UmlCommandArguments> getOperation() {
		return operation;
	}

	@Override
	public void execute() {
		try {
			OperationExecutor.getInstance().runOperation(operation, null, null);
		} catch (OperationExecutor.OperationException e) {
			// A checked OperationException from the executor is rethrown unchecked, so callers of
			// execute see a RuntimeException wrapping the original.
			throw new RuntimeException(e);
		}
	}
}
