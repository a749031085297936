/*
 * An EMF operation command that first puts the undoable operation inside an OperationWrapper. The
 * wrapper forwards every call to that operation and records the status of the last execute, undo
 * or redo. The command keeps its own reference to the wrapper, so callers can read that status or
 * reach the wrapped operation until the command is disposed. A monitor given at construction is
 * held weakly by the wrapper and used only for the first of execute, undo or redo; later calls use
 * the monitor they are passed.
 */
package com.velmetia.editing;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IAdvancedUndoableOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.workspace.AbstractEMFOperation;
import org.eclipse.emf.workspace.EMFOperationCommand;

public class UndoableOperationCommand extends EMFOperationCommand {
	
	/**
	 * Sentinel status compared by identity. While the wrapper holds it, getStatus throws, so a
	 * status can only be read after execute, undo or redo has returned or thrown.
	 */
	private static final IStatus NOT_YET_EXECUTED = new Status(IStatus.ERROR,
			"com.velmetia.umllab", "Not yet executed");
	
	/**
	 * Delegates every IUndoableOperation call to the wrapped operation. The
	 * IAdvancedUndoableOperation methods are forwarded only when the wrapped operation implements
	 * that interface; otherwise they fall back to a null affected-object array or an OK status.
	 */
	public static final class OperationWrapper implements
			IAdvancedUndoableOperation, IUndoableOperation {
		
		private IUndoableOperation operation;
		private TransactionalEditingDomain domain;
		private IStatus status = NOT_YET_EXECUTED;
		/**
		 * Weak, so holding the wrapper does not keep the construction-time monitor reachable. It
		 * is null when no monitor was given or after the monitor has been used once.
		 */
		private Reference<IProgressMonitor> monitorRef;

		public OperationWrapper(TransactionalEditingDomain domain,
				IUndoableOperation operation, IProgressMonitor monitor) {
			this.domain = domain;
			this.operation = operation;
			setMonitor(monitor);
		}

		public void setMonitor(IProgressMonitor monitor) {
			monitorRef = monitor == null ? null : new WeakReference<IProgressMonitor>(monitor);
		}
		
		public IUndoableOperation getOperation() {
			return operation;
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#addContext(org.eclipse.core.commands.operations.IUndoContext)
		 */
		@Override
		public void addContext(IUndoContext context) {
			operation.addContext(context);
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#canExecute()
		 */
		@Override
		public boolean canExecute() {
			return operation.canExecute();
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#canRedo()
		 */
		@Override
		public boolean canRedo() {
			return operation.canRedo();
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#canUndo()
		 */
		@Override
		public boolean canUndo() {
			return operation.canUndo();
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#dispose()
		 */
		@Override
		public void dispose() {
			// Each field is cleared before the operation is disposed. Afterwards the wrapper holds
			// no references, and getStatus throws again as if the operation had never run.
			monitorRef = null;
			status = NOT_YET_EXECUTED;
			
			TransactionalEditingDomain domain = this.domain;
			this.domain = null;

			IUndoableOperation operation = this.operation;
			this.operation = null;
			
			// An AbstractEMFOperation is disposed through a short-lived EMFOperationCommand built
			// on the same domain, taken from the local copy because the field is already cleared.
			// Any other operation is disposed directly.
			if (operation instanceof AbstractEMFOperation) {
				AbstractEMFOperation emfOp = (AbstractEMFOperation) operation;
				new EMFOperationCommand(domain, emfOp).dispose();
			} else {
				operation.dispose();
			}
		}

		/**
		 * Returns the monitor given at construction time, once, if it is still available; else the given one.
		 */
		private IProgressMonitor resolveMonitor(IProgressMonitor monitor) {
			// Clearing the reference makes the construction monitor one-shot: for example, execute
			// uses it, and a later undo uses whatever monitor undo receives. If the monitor was
			// already collected, the given one is used instead.
			if (monitorRef == null) return monitor;
			IProgressMonitor result = monitorRef.get();
			monitorRef = null;
			return result == null ? monitor : result;
		}
		
		/*
		 * (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
			try {
				// status is set before returning, so getStatus reflects the latest of execute,
				// undo or redo.
				status = operation.execute(resolveMonitor(monitor), info);
				return status;
			} catch (RuntimeException e) {
				// A failure is recorded as an ERROR status carrying the exception and then
				// rethrown unchanged, so callers see the same exception and getStatus still
				// reports it.
				status = new Status(IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e);
				throw e;
			} catch (ExecutionException e) {
				status = new Status(IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e);
				throw e;
			}
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#getContexts()
		 */
		@Override
		public IUndoContext[] getContexts() {
			return operation.getContexts();
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#getLabel()
		 */
		@Override
		public String getLabel() {
			return operation.getLabel();
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#hasContext(org.eclipse.core.commands.operations.IUndoContext)
		 */
		@Override
		public boolean hasContext(IUndoContext context) {
			return operation.hasContext(context);
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
			try {
				status = operation.redo(resolveMonitor(monitor), info);
				return status;
			} catch (RuntimeException e) {
				status = new Status(IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e);
				throw e;
			} catch (ExecutionException e) {
				status = new Status(IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e);
				throw e;
			}
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#removeContext(org.eclipse.core.commands.operations.IUndoContext)
		 */
		@Override
		public void removeContext(IUndoContext context) {
			operation.removeContext(context);
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
			try {
				status = operation.undo(resolveMonitor(monitor), info);
				return status;
			} catch (RuntimeException e) {
				status = new Status(IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e);
				throw e;
			} catch (ExecutionException e) {
				status = new Status(IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e);
				throw e;
			}
		}
		
		/**
		 * Returns the status of the most recent execute, undo or redo, including a failure
		 * recorded from an exception. Throws IllegalStateException before any of them has run or
		 * after dispose.
		 */
		public IStatus getStatus() {
			if (status == NOT_YET_EXECUTED) {
				throw new IllegalStateException(NOT_YET_EXECUTED.getMessage());
			}
			return status;
		}

		@Override
		public void aboutToNotify(OperationHistoryEvent event) {
			if (operation instanceof IAdvancedUndoableOperation) {
				IAdvancedUndoableOperation op = (IAdvancedUndoableOperation) operation;
				op.aboutToNotify(event);
			}
		}

		@Override
		public Object[] getAffectedObjects() {
			if (operation instanceof IAdvancedUndoableOperation) {
				IAdvancedUndoableOperation op = (IAdvancedUndoableOperation) operation;
				return op.getAffectedObjects();
			}
			return null;
		}

		@Override
		public IStatus computeUndoableStatus(IProgressMonitor monitor) throws ExecutionException {
			if (operation instanceof IAdvancedUndoableOperation) {
				IAdvancedUndoableOperation op = (IAdvancedUndoableOperation) operation;
				return op.computeUndoableStatus(monitor);
			}
			return Status.OK_STATUS;
		}

		@Override
		public IStatus computeRedoableStatus(IProgressMonitor monitor) throws ExecutionException {
			if (operation instanceof IAdvancedUndoableOperation) {
				IAdvancedUndoableOperation op = (IAdvancedUndoableOperation) operation;
				return op.computeRedoableStatus(monitor);
			}
			return Status.OK_STATUS;
		}
		
	}

	private OperationWrapper wrapper;

	/**
	 * The wrapper is passed to the superclass as its operation and is also kept here, so its
	 * status and the unwrapped operation stay reachable from this command.
	 */
	private UndoableOperationCommand(TransactionalEditingDomain domain,
			final OperationWrapper operation, IProgressMonitor monitor,
			IAdaptable info) {
		super(domain, operation, info);
		wrapper = operation;
	}
	
	/**
	 * @param domain the domain on which the operation should run
	 * @param operation the operation to wrap
	 */
	public UndoableOperationCommand(TransactionalEditingDomain domain,
	IUndoableOperation operation, IProgressMonitor monitor, IAdaptable info) {
		this(domain, new OperationWrapper(domain, operation, monitor),
				monitor, info);
	}

	/**
	 * @param domain the domain on which the operation should run
	 * @param monitor the progress monitor to use for the operation
	 * @param operation the operation to wrap
	 */
	public UndoableOperationCommand(TransactionalEditingDomain domain, IProgressMonitor monitor,
			IUndoableOperation operation) {
		this(domain, new OperationWrapper(domain, operation, monitor),
				monitor, null);
	}

	public IUndoableOperation getOperation() {
		// Returns null once dispose has dropped the wrapper.
		return (wrapper == null) ? null : wrapper.getOperation();
	}
	
	protected IUndoableOperation getWrapper() {
		return wrapper;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.emf.workspace.EMFOperationCommand#dispose()
	 */
	@Override
	public void dispose() {
		// The reference is dropped before the superclass disposes, so from here on getStatus
		// reports the disposed state.
		wrapper = null;
		super.dispose();
	}

	public IStatus getStatus() {
		OperationWrapper w = wrapper;
		if (w == null) {
			throw new IllegalStateException("Already disposed"); //$NON-NLS-1$
		}
		// The wrapper throws if no execute, undo or redo has run yet.
		return w.getStatus();
	}

}
