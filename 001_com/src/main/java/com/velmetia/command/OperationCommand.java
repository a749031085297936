package com.velmetia.command;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.obf.operations.CommandExecutor;
import com.velmetia.obf.operations.Operation2;

/**
 * Implements a {@link Command} containing an {@link Operation2}, which is run
 * by {@link #execute()}.
 */
public class OperationCommand extends EditorCommand {

	private Operation2<? extends Operation2.Command2> operation;

	public OperationCommand(DiagramEditor editor, Operation2.Command2 command) {
		this(editor, createOperation(command));
	}

	private static Operation2<? extends Operation2.Command2> createOperation(
			Operation2.Command2 command) {
		return CommandExecutor.getExecutor().createOperation(
				command);
	}

	public OperationCommand(DiagramEditor editor, Operation2<? extends Operation2.Command2> operation) {
		super(EditorMessages.OperationCommand_0, editor);
		this.operation = operation;
		// The editor's operation context is attached when the command is built, not when it runs.
		this.operation.addContext(editor.getOperationContext());
	}

	public Operation2<? extends Operation2.Command2> getOperation() {
		return operation;
	}

	@Override
	public void execute() {
		// The checked OperationException is wrapped in a RuntimeException because GEF's execute()
		// declares no checked exceptions.
		try {
			CommandExecutor.getExecutor().execute(operation, null, null);
		} catch (CommandExecutor.OperationException e) {
			throw new RuntimeException(e);
		}
	}
}
