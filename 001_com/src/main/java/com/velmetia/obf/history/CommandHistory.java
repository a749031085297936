package com.velmetia.obf.history;

import org.eclipse.core.runtime.NullProgressMonitor;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.layout.LayoutRequest;
import com.velmetia.obf.layoutjob.LayoutJob;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UmlCommand;

/**
 * Runs the editor's layout requests as layout jobs, and operations through the operation executor.
 */
public final class CommandHistory {

	private static final CommandHistory INSTANCE = new CommandHistory();

	private CommandHistory() {
	}

	public static CommandHistory getInstance() {
		return INSTANCE;
	}

	/**
	 * Schedules a layout of the editor's diagram with the given request.
	 */
	public static void applyLayout(DiagramEditor editor, LayoutRequest request) {
		LayoutJob.runLayout(editor, request);
	}

	public static void execute(DiagramEditor editor, LayoutRequest request) {
		applyLayout(editor, request);
	}

	public void execute(UmlCommand<?> operation) throws OperationExecutor.OperationException {
		OperationExecutor.getInstance().runOperation(operation, new NullProgressMonitor(), null);
	}

	public void execute(UmlCommand.UmlCommandArguments arguments) throws OperationExecutor.OperationException {
		OperationExecutor.getInstance().runOperation(arguments, new NullProgressMonitor(), null);
	}
}
