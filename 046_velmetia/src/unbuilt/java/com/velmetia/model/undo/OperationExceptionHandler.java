/*
 * Captures InterruptedException for a later rethrow, while any other handled exception is at once
 * thrown again wrapped in an EMF WrappedException.
 */
package com.velmetia.model.undo;

import com.velmetia.obf.problem.ExceptionCapture;

import org.eclipse.emf.common.util.WrappedException;

final public class OperationExceptionHandler extends ExceptionCapture {
	
	@Override
	public void handleInterrupted(InterruptedException e) {
		super.handleException(e);
	}
	
	@Override
	public void handleException(Exception e) {
		if (e instanceof InterruptedException) {
			super.handleException(e);
		} else {
			throw new WrappedException(e);
		}
	}
	
	@Override
	public void rethrow() throws RuntimeException, InterruptedException {
		InterruptedException ie = getInterruptedException();
		if (ie != null) {
			throw ie;
		} else {
			throwIfRuntimeException();
		}
	}
	
	/**
	 * The cast holds for what this class records, since both handlers here pass only
	 * InterruptedException to the superclass.
	 */
	public InterruptedException getInterruptedException() {
		return (InterruptedException) getException();
	}

}
