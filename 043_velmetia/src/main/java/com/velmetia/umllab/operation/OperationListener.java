package com.velmetia.umllab.operation;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IStatus;

/**
 * Defines a client interface to receive notifications about operation
 * execution and undo.
 */
public interface OperationListener {
	
	/**
	 * Notifies me that an operation has executed.
	 * 
	 * @param operation the operation
	 * @param parent the enclosing operation
	 */
	public void operationExecuted(IUndoableOperation operation,
			IUndoableOperation parent);

	/**
	 * Notifies me that an operation has been undone.
	 * 
	 * @param operation the operation
	 * @param parent the enclosing operation
	 */
	public void operationUndone(IUndoableOperation operation,
			IUndoableOperation parent);

	/**
	 * Notifies me that an operation has executed, with its status.
	 * 
	 * @param operation the operation
	 * @param parent the enclosing operation
	 * @param status execution status
	 */
	public void operationExecuted(IUndoableOperation operation,
			IUndoableOperation parent, IStatus status);

	/**
	 * Notifies me that an operation has been undone, with its status.
	 * 
	 * @param operation the operation
	 * @param parent the enclosing operation
	 * @param status execution status
	 */
	public void operationUndone(IUndoableOperation operation,
			IUndoableOperation parent, IStatus status);
}
