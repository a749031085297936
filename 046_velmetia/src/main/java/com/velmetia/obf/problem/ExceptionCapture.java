/*
 * Stores the last exception passed to handleException instead of dispatching it, so a caller can
 * later inspect it or rethrow it in the form its own signature allows. That form can be a
 * CoreException, an InvocationTargetException, an unchecked exception, or the exception unchanged.
 * Each newly handled exception replaces the stored one, and clear() empties the capture.
 */
package com.velmetia.obf.problem;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.WrappedException;

public class ExceptionCapture extends ExceptionDispatcher {
	
	private Exception exception;
	
	@Override
	public void handleException(Exception e) {
		this.exception = e;
	}
	
	/**
	 * Any other exception is wrapped in an ERROR status that carries its message and has the
	 * exception as cause; nothing happens when no exception was captured.
	 */
	public void throwCoreException() throws CoreException {
		if (exception != null) {
			throw exception instanceof CoreException ? (CoreException) exception
				: new CoreException(new Status(IStatus.ERROR, "com.velmetia.umllab",
					exception.getMessage(), exception));
		}
	}
	
	public void throwInvocationException() throws InvocationTargetException {
		if (exception != null) {
			throw exception instanceof InvocationTargetException
				? (InvocationTargetException) exception : new InvocationTargetException(exception);
		}
	}
	
	public void rethrow() throws Exception {
		if (exception != null) {
			throw exception;
		}
	}
	
	/**
	 * Checked exceptions are left in place, so this throws only when the capture holds a
	 * RuntimeException.
	 */
	public void throwIfRuntimeException() throws RuntimeException {
		RuntimeException runtimeException = getRuntimeException();
		if (runtimeException != null) {
			throw runtimeException;
		}
	}
	
	/**
	 * Checked exceptions are wrapped by wrapException, which subclasses may override to choose
	 * another unchecked type.
	 */
	public void throwUnchecked() throws RuntimeException {
		if (exception != null) {
			throw exception instanceof RuntimeException ? (RuntimeException) exception
				: wrapException(exception);
		}
	}
	
	protected RuntimeException wrapException(Exception e) {
		return new WrappedException(e);
	}
	
	public void clear() {
		exception = null;
	}
	
	public Exception getException() {
		return exception;
	}
	
	public RuntimeException getRuntimeException() {
		return exception instanceof RuntimeException ? (RuntimeException) exception : null;
	}
	
	public boolean hasException() {
		return exception != null;
	}
	
	public boolean isRuntimeException() {
		return exception instanceof RuntimeException;
	}

}
