package com.velmetia.emf.util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.transaction.ExceptionHandler;

/**
 * An exception handler facade that dispatches different exception types to
 * different handler methods.
 * 
 */

public interface TypedExceptionHandler extends ExceptionHandler {

	/**
	 * Handler of unsupported operation exceptions.
	 * 
	 * @param e
	 *            the exception to handle
	 */
	public abstract void handleUnsupportedOperation(
			UnsupportedOperationException e);

	/**
	 * Handler of illegal argument exceptions.
	 * 
	 * @param e
	 *            the exception to handle
	 */
	public abstract void handleIllegalArgument(IllegalArgumentException e);

	/**
	 * Handler of null pointer exceptions.
	 * 
	 * @param e
	 *            the exception to handle
	 */
	public abstract void handleNullPointer(NullPointerException e);

	/**
	 * Handler of non-specific run-time exceptions.
	 * 
	 * @param e
	 *            the exception to handle
	 */
	public abstract void handleRuntime(RuntimeException e);

	/**
	 * Handler of invocation target exceptions.
	 * 
	 * @param e
	 *            the exception to handle
	 */
	public abstract void handleInvocationTarget(InvocationTargetException e);

	/**
	 * Handler of I/O exceptions.
	 * 
	 * @param e
	 *            the exception to handle
	 */
	public abstract void handleException(IOException e);

	/**
	 * Handler of Core exceptions.
	 * 
	 * @param e
	 *            the exception to handle
	 */
	public abstract void handleException(CoreException e);

	/**
	 * Handler of interruption exceptions.
	 * 
	 * @param e
	 *            the exception to handle
	 */
	public abstract void handleInterrupted(InterruptedException e);

}
