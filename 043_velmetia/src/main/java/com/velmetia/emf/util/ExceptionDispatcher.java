package com.velmetia.emf.util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.transaction.ExceptionHandler;

/**
 * An exception handler that can dispatch a generic exception type to another
 * handler in a type-safe manner.
 * 
 */
public abstract class ExceptionDispatcher implements TypedExceptionHandler {
	/**
	 * Handlers that do not implement TypedExceptionHandler get every exception unchanged through
	 * their single generic method.
	 */
	public static void dispatch(Exception e, ExceptionHandler handler) {
		if (handler instanceof TypedExceptionHandler) {
			dispatchTyped(e, (TypedExceptionHandler) handler);
		} else {
			handler.handleException(e);
		}
	}

	/**
	 * RuntimeException is tested first so its subtypes take the runtime routing; anything
	 * unmatched falls through to the generic handler. The casts select the typed overloads, which
	 * would otherwise resolve to the Exception overload at compile time.
	 */
	public static void dispatchTyped(Exception e, TypedExceptionHandler handler) {
		if (e instanceof RuntimeException) {
			dispatchRuntime((RuntimeException) e, handler);
		} else if (e instanceof CoreException) {
			handler.handleException((CoreException) e);
		} else if (e instanceof InterruptedException) {
			handler.handleInterrupted((InterruptedException) e);
		} else if (e instanceof InvocationTargetException) {
			handler.handleInvocationTarget((InvocationTargetException) e);
		} else if (e instanceof IOException) {
			handler.handleException((IOException) e);
		} else {
			handler.handleException(e);
		}
	}

	/**
	 * Only these three kinds and their subclasses get dedicated methods; every other runtime
	 * exception goes to handleRuntime.
	 */
	public static void dispatchRuntime(RuntimeException e,
			TypedExceptionHandler handler) {
		if (e instanceof UnsupportedOperationException) {
			handler.handleUnsupportedOperation((UnsupportedOperationException) e);
		} else if (e instanceof IllegalArgumentException) {
			handler.handleIllegalArgument((IllegalArgumentException) e);
		} else if (e instanceof NullPointerException) {
			handler.handleNullPointer((NullPointerException) e);
		} else {
			handler.handleRuntime(e);
		}
	}

	/**
	 * Default implementation for specific typed exceptions which simply
	 * dispatches them to the general exception handler method. Subclasses can
	 * override these methods as required to handle the typed exceptions
	 * specifically.
	 * 
	 * @see ExceptionHandler#handleException(Exception)
	 * @see TypedExceptionHandler#handleUnsupportedOperation(UnsupportedOperationException)
	 * @see TypedExceptionHandler#handleIllegalArgument(IllegalArgumentException)
	 * @see TypedExceptionHandler#handleNullPointer(NullPointerException)
	 * @see TypedExceptionHandler#handleInvocationTarget(InvocationTargetException)
	 * @see TypedExceptionHandler#handleException(IOException)
	 * @see TypedExceptionHandler#handleException(CoreException)
	 * @see TypedExceptionHandler#handleInterrupted(InterruptedException)
	 * @see TypedExceptionHandler#handleRuntime(RuntimeException)
	 */
	@Override
	public void handleUnsupportedOperation(UnsupportedOperationException e) {
		// The defaults chain upward: specific runtime kinds reach handleRuntime, which reaches
		// handleException(Exception), so overriding handleRuntime alone covers all three.
		handleRuntime(e);
	}

	@Override
	public void handleIllegalArgument(IllegalArgumentException e) {
		handleRuntime(e);
	}

	@Override
	public void handleNullPointer(NullPointerException e) {
		handleRuntime(e);
	}

	@Override
	public void handleInvocationTarget(InvocationTargetException e) {
		handleException(e);
	}

	@Override
	public void handleException(IOException e) {
		// The cast selects the Exception overload; without it this method would call itself and
		// recurse without end.
		handleException((Exception) e);
	}

	@Override
	public void handleException(CoreException e) {
		handleException((Exception) e);
	}

	@Override
	public void handleInterrupted(InterruptedException e) {
		handleException(e);
	}

	@Override
	public void handleRuntime(RuntimeException e) {
		handleException(e);
	}

	/**
	 * A holder for a result of a dispatched operation.
	 * 
	 */
	public static final class ResultHolder<R> {
		/**
		 * The result of the operation.
		 */
		private R result;

		/**
		 * Initializes me.
		 */
		public ResultHolder() {
			super();
		}

		/**
		 * Obtains the result of the operation.
		 * 
		 * @return my result
		 */
		public R get() {
			return result;
		}

		/**
		 * Sets the result of the operation.
		 * 
		 * @param result
		 *            my result
		 */
		public void set(R result) {
			this.result = result;
		}
	}

	/**
	 * An exception handler that just ignores exceptions.
	 * 
	 */
	public static class SilentExceptionHandler extends ExceptionDispatcher {
		/**
		 * Shared instance with no state; because every default funnels into handleException, it
		 * discards exceptions of every kind.
		 */
		public static final SilentExceptionHandler SILENT_HANDLER = new SilentExceptionHandler();

		/**
		 * Ignores the exception.
		 * 
		 * @param exception
		 *            the exception that I am ignoring
		 */
		@Override
		public void handleException(Exception exception) {
			// ignore the exception
		}
	}
}
