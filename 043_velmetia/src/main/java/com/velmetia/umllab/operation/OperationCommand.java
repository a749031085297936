package com.velmetia.umllab.operation;

import java.util.Collection;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.command.AbstractCommand;

import com.velmetia.logging.StatusLog;

/**
 * An EMF command wrapped around an operation.  Execution runs the
 * operation through the operation executor; undo and redo are
 * delegated to the operation.
 */
public class OperationCommand extends AbstractCommand {
	
	private final UmlCommand<?> operation;
	
	/**
	 * Initializes me with the operation that I wrap.
	 * 
	 * @param operation the operation that I wrap
	 */
	public OperationCommand(UmlCommand<?> operation) {
		super(operation.getLabel());

		this.operation = operation;
	}

	@Override
	public boolean canExecute() {
		return operation.canExecute();
	}

	@Override
	public boolean canUndo() {
		return operation.canUndo();
	}

	@Override
	public void execute() {
		try {
			// Runs through the executor with no monitor and no log, so the operation uses a
			// private log. The checked failure is wrapped as unchecked because execute cannot
			// throw it.
			OperationExecutor.getInstance().runOperation(operation,
					(IProgressMonitor) null,
					(StatusLog) null);
		} catch (OperationExecutor.OperationException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Collection<?> getAffectedObjects() {
		return super.getAffectedObjects();
	}

	@Override
	public void redo() {
		try {
			operation.redo(null, null);
		} catch (ExecutionException e) {
			// The cause is unwrapped when present, so callers see the underlying failure.
			Throwable cause = e.getCause();
			if (cause == null) {
				cause = e;
			}
			
			throw new RuntimeException(cause);
		}
	}

	@Override
	public void undo() {
		try {
			operation.undo(null, null);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause == null) {
				cause = e;
			}
			
			throw new RuntimeException(cause);
		}
	}
	
}
