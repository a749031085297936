package com.velmetia.editing;

import com.velmetia.obf.problem.ExceptionCapture;

import org.eclipse.emf.common.util.WrappedException;

/**
 * A monitor to capture an {@link InterruptedException}, if any.
 */
public final class InterruptionAwareMonitor extends ExceptionCapture {
	
	@Override
	public void handleInterrupted(InterruptedException e) {
		super.handleException(e);
	}

	/**
	 * Only an InterruptedException is captured. Any other exception is thrown at once, wrapped.
	 */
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
		// An interruption is rethrown first as the checked exception. The cast holds because only
		// InterruptedException reaches super.handleException here.
		InterruptedException i = getInterruptedException();
		if (i != null) throw i;
		throwUnchecked();
	}
	
	/**
	 * Returns the captured {@link InterruptedException}, if there is one.
	 */
	public InterruptedException getInterruptedException() {
		return (InterruptedException) getException();
	}
	
}
