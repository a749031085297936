package com.velmetia.command;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IStatus;

/**
 * Receives notifications about operations being added and removed,
 * optionally together with a status.
 */
public interface OperationListener {
       
    /**
     * Respond to an operation being added.
     *  
     * @param operation the operation
     * @param context the related operation
     */
    public void operationAdded(IUndoableOperation operation, IUndoableOperation context);
    
    /**
     * Respond to an operation being removed.
     *  
     * @param operation the operation
     * @param context the related operation
     */
    public void operationRemoved(IUndoableOperation operation, IUndoableOperation context);
    
    /**
     * Respond to an operation being added, with a status.
     *  
     * @param operation the operation
     * @param context the related operation
     * @param status the status
     */
    public void operationAddedWithStatus(IUndoableOperation operation, IUndoableOperation context,
    		IStatus status);
    
    /**
     * Respond to an operation being removed, with a status.
     *  
     * @param operation the operation
     * @param context the related operation
     * @param status the status
     */
    public void operationRemovedWithStatus(IUndoableOperation operation, IUndoableOperation context,
    		IStatus status);
}
