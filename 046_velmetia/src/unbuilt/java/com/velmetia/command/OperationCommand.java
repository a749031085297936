/*
 * Adapts a model operation to the EMF command interface: canExecute and canUndo defer to the
 * operation, execute goes through the OperationContext singleton with no monitor or logger, and
 * undo and redo call the operation directly with null arguments. Checked failures are rethrown
 * unchecked.
 */
package com.velmetia.command;

import java.util.Collection;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.command.AbstractCommand;

import com.velmetia.obf.logging.Logger2;

/**
 * Exposes a model operation as a regular EMF command.
 */
public class OperationCommand extends AbstractCommand {
	
	private final ModelOperation<?> operation;
	
    public OperationCommand(ModelOperation<?> op) {
		super(op.getLabel());
		
		this.operation = op;
	}

	@Override
	public boolean canExecute() {
		return (operation.canExecute());
	}

	@Override
	public boolean canUndo() {
		return (operation.canUndo());
	}

	@Override
	public void execute() {
		try {
			OperationContext.getInstance().executeOperation(operation,
				(IProgressMonitor)null, (Logger2)null);
		} catch (OperationContext.OperationException e) {
			// EMF's execute cannot declare checked exceptions, so the failure is wrapped.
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
			// The cause is unwrapped where present; a state check such as "Not undone" has no
			// cause, so the exception itself is wrapped.
			Throwable t = e.getCause();
			if(t == null) {
				t = e;
			}
			throw new RuntimeException(t);
		}
	}
	
	@Override
	public void undo() {
		try {
			// Fails unless the operation was last executed or redone.
			operation.undo(null, null);
		} catch (ExecutionException e) {
			Throwable t = e.getCause();
			if(t == null) {
				t = e;
			}
			throw new RuntimeException(t);
		}
	}
	

}
