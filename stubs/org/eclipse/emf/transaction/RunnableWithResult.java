/*
 * Stand-in for org.eclipse.emf.transaction.RunnableWithResult: the served EMF Transaction jar
 * (1.1, 2007) declares this interface without its type parameter, which the callers use. The
 * erasure is the same as the jar's, so compiled callers run against the jar unchanged.
 */
package org.eclipse.emf.transaction;

import org.eclipse.core.runtime.IStatus;

/**
 * A runnable that produces a result and a status.
 *
 * @param <T> the type of the result
 */
public interface RunnableWithResult<T> extends Runnable {

	T getResult();

	void setStatus(IStatus status);

	IStatus getStatus();

	/**
	 * Base implementation that stores the result and the status.
	 *
	 * @param <T> the type of the result
	 */
	abstract class Impl<T> implements RunnableWithResult<T> {

		private T result;

		private IStatus status;

		public Impl() {
			super();
		}

		protected final void setResult(T result) {
			this.result = result;
		}

		public final T getResult() {
			return result;
		}

		public final void setStatus(IStatus status) {
			this.status = status;
		}

		public final IStatus getStatus() {
			return status;
		}
	}
}
