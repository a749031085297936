/*
 * Runs an undoable operation as an EMF command through the ProgressAwareOperation wrapper. The
 * wrapper forwards each call to the wrapped operation and records the status of its last execute,
 * undo or redo. It also keeps a progress monitor given at construction and uses it for the first
 * run instead of the monitor the caller passes. The command exposes the wrapped operation and its
 * status. getStatus throws until the operation has run once, and on the command also after
 * dispose.
 */
package com.velmetia.model.undo;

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

public class OperationCommand extends EMFOperationCommand {

	/**
	 * Sentinel compared by identity; while it is the current status, getStatus throws instead of
	 * returning it.
	 */
	private static final IStatus NOT_EXECUTED_STATUS = new Status(IStatus.ERROR, "com.velmetia.umllab", "Not yet executed");

	/**
	 * Null after dispose; getOperation then returns null and getStatus throws.
	 */
	private OperationCommand.ProgressAwareOperation operation;

	public static final class ProgressAwareOperation
			implements IAdvancedUndoableOperation, IUndoableOperation {

		private TransactionalEditingDomain editingDomain;
		private IUndoableOperation delegate;
		/**
		 * Weakly held and cleared by resolveMonitor on first use, so the stored monitor applies to
		 * one run at most.
		 */
		private Reference<IProgressMonitor> monitorRef;
		private IStatus status = NOT_EXECUTED_STATUS;

		public ProgressAwareOperation(TransactionalEditingDomain editingDomain, IUndoableOperation delegate,
				IProgressMonitor monitor) {

			this.editingDomain = editingDomain;
			this.delegate = delegate;

			setMonitor(monitor);
		}

		public void setMonitor(IProgressMonitor monitor) {
			// Use a weak reference to the monitor so that it is GC'd when possible
			this.monitorRef = (monitor == null) ? null : new WeakReference<IProgressMonitor>(monitor);
		}

		public IUndoableOperation getDelegate() {
			return delegate;
		}

		public void addContext(IUndoContext context) {
			delegate.addContext(context);
		}

		public boolean canExecute() {
			return delegate.canExecute();
		}

		public boolean canRedo() {
			return delegate.canRedo();
		}

		public boolean canUndo() {
			return delegate.canUndo();
		}

		/**
		 * Clears every field before disposing the delegate, and resets the status so getStatus
		 * throws again.
		 */
		public void dispose() {
			this.monitorRef = null;
			this.status = NOT_EXECUTED_STATUS;

			TransactionalEditingDomain domain = editingDomain;
			editingDomain = null;

			IUndoableOperation operation = delegate;
			delegate = null;

			// EMF operations are disposed through a new EMFOperationCommand on the editing domain
			// saved above rather than directly.
			if (operation instanceof AbstractEMFOperation) {
				// dispose EMF operations through a command on their editing domain
				EMFOperationCommand command = new EMFOperationCommand(domain, operation);
				command.dispose();
			} else {
				operation.dispose();
			}
		}

		/**
		 * Example: built with monitor M, the first execute runs with M if it is still reachable,
		 * otherwise with toCheck; each later call finds the reference null and uses toCheck.
		 */
		private IProgressMonitor resolveMonitor(IProgressMonitor toCheck) {
			if (this.monitorRef == null) {
				return toCheck;
			}

			IProgressMonitor result = monitorRef.get();
			monitorRef = null; // No use for it any longer, in any case

			return (result == null) ? toCheck : result;
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			IStatus result = null;

			try {
				// Stores the status and the result in one step. On failure the catches record an
				// ERROR status carrying the exception before rethrowing, so getStatus then reports
				// the failure instead of throwing; undo and redo do the same.
				result = status = delegate.execute(resolveMonitor(monitor), info);
			} catch (RuntimeException e) {
				status = new Status(IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e);
				throw e;
			} catch (ExecutionException e) {
				status = new Status(IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e);
				throw e;
			}

			return result;

		}

		public IUndoContext[] getContexts() {
			return delegate.getContexts();
		}

		public String getLabel() {
			return delegate.getLabel();
		}

		public boolean hasContext(IUndoContext context) {
			return delegate.hasContext(context);
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			IStatus result = null;

			try {
				result = status = delegate.redo(resolveMonitor(monitor), info);
			} catch (RuntimeException e) {
				status = new Status(IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e);
				throw e;
			} catch (ExecutionException e) {
				status = new Status(IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e);
				throw e;
			}

			return result;
		}

		public void removeContext(IUndoContext context) {
			delegate.removeContext(context);
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			IStatus result = null;

			try {
				result = status = delegate.undo(resolveMonitor(monitor), info);
			} catch (RuntimeException e) {
				status = new Status(IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e);
				throw e;
			} catch (ExecutionException e) {
				status = new Status(IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e);
				throw e;
			}

			return result;
		}

		public IStatus getStatus() {
			// A run that failed leaves an ERROR status here, which is returned, not thrown.
			if (status == NOT_EXECUTED_STATUS) {
				throw new IllegalStateException(NOT_EXECUTED_STATUS.getMessage());
			}

			return status;
		}

		@Override
		public void aboutToNotify(OperationHistoryEvent event) {
			// The four advanced methods forward only when the delegate supports them; otherwise
			// affected objects are null and both status checks return OK.
			if (delegate instanceof IAdvancedUndoableOperation) {
				((IAdvancedUndoableOperation) delegate).aboutToNotify(event);
			}
		}

		@Override
		public Object[] getAffectedObjects() {
			if (delegate instanceof IAdvancedUndoableOperation) {
				return ((IAdvancedUndoableOperation) delegate).getAffectedObjects();
			}

			return null;
		}

		@Override
		public IStatus computeUndoableStatus(IProgressMonitor monitor) throws ExecutionException {
			if (delegate instanceof IAdvancedUndoableOperation) {
				return ((IAdvancedUndoableOperation) delegate).computeUndoableStatus(monitor);
			}

			return Status.OK_STATUS;
		}

		@Override
		public IStatus computeRedoableStatus(IProgressMonitor monitor) throws ExecutionException {
			if (delegate instanceof IAdvancedUndoableOperation) {
				return ((IAdvancedUndoableOperation) delegate).computeRedoableStatus(monitor);
			}

			return Status.OK_STATUS;
		}
	}

	private OperationCommand(TransactionalEditingDomain domain, OperationCommand.ProgressAwareOperation operation,
			IProgressMonitor monitor, IAdaptable uiInfo) {

		// The superclass runs the wrapper, not the raw operation, so each run goes through status
		// recording and monitor resolution.
		super(domain, operation, uiInfo);

		this.operation = operation;
	}

	public OperationCommand(TransactionalEditingDomain domain, IUndoableOperation operation, IProgressMonitor monitor,
			IAdaptable uiInfo) {

		this(domain, new ProgressAwareOperation(domain, operation, monitor), monitor, uiInfo);
	}

	public OperationCommand(TransactionalEditingDomain domain, IProgressMonitor monitor,
			IUndoableOperation operation) {

		// Same as the other public constructor, with the arguments reordered and no UI info.
		this(domain, new ProgressAwareOperation(domain, operation, monitor), monitor, null);
	}

	public IUndoableOperation getOperation() {
		// Returns the caller's operation, not the wrapper; getWrapper gives subclasses the
		// wrapper.
		return (operation == null) ? null : operation.getDelegate();
	}

	protected IUndoableOperation getWrapper() {
		return operation;
	}

	@Override
	public void dispose() {
		// Dropped before the superclass disposes, so getStatus fails with "Already disposed" from
		// then on.
		operation = null;

		super.dispose();
	}

	public IStatus getStatus() {
		OperationCommand.ProgressAwareOperation operation = this.operation;

		if (operation == null) {
			throw new IllegalStateException("Already disposed");
		}

		return operation.getStatus();
	}
}
