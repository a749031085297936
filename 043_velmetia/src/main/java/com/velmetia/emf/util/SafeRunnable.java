/*
 * Gives Runnable code that may throw checked exceptions one dispatch point: run calls doRun and
 * hands any exception to a handler chosen by its type. The default handlers form a chain. Runtime
 * exceptions end in throwRuntime and are rethrown unchanged, while checked ones end in
 * handle(Exception) and are rethrown wrapped in a RuntimeException. A subclass overrides one link
 * to change the handling for that type and for everything routed through it.
 */
package com.velmetia.emf.util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.transaction.RunnableWithResult;

/**
 * Runnable that routes any exception thrown by {@link #doRun()} to an overridable
 * handler for its type. By default every exception ends up rethrown as a
 * {@link RuntimeException}.
 */
public abstract class SafeRunnable implements Runnable {
	
	/**
	 * Stores the value of calculate for getResult. If calculate throws and an overriding handler
	 * swallows the exception, the result keeps its previous value, which is null on the first run.
	 */
	public static abstract class ResultRunnable<T> extends SafeRunnable implements RunnableWithResult<T> {
		private T result;
		private IStatus status;

		public abstract T calculate() throws Exception;

		@Override
		public T getResult() {
			return result;
		}

		@Override
		public void setStatus(IStatus status) {
			this.status = status;
		}

		@Override
		public IStatus getStatus() {
			return this.status;
		}

		@Override
		protected void doRun() throws Exception {
			this.result = calculate();
		}
	}

	@Override
	public final void run() {
		// Specific types are caught before their supertypes, as Java requires, so each exception
		// reaches its own handler before the general ones.
		try {
			doRun();
		} catch (NullPointerException e) {
			handleNullPointer(e);
		} catch (IllegalArgumentException e) {
			handleIllegalArgument(e);
		} catch (UnsupportedOperationException e) {
			handleUnsupported(e);
		} catch (RuntimeException e) {
			handleRuntime(e);
		} catch (InterruptedException e) {
			handleInterrupted(e);
		} catch (CoreException e) {
			handle(e);
		} catch (IOException e) {
			handleIo(e);
		} catch (InvocationTargetException e) {
			handle(e);
		} catch (Exception e) {
			handle(e);
		}
	}
	
	protected void handleUnsupported(UnsupportedOperationException e) {
		handleRuntime(e);
	}
	
	protected void handleIllegalArgument(IllegalArgumentException e) {
		handleRuntime(e);
	}
	
	protected void handleNullPointer(NullPointerException e) {
		handleRuntime(e);
	}

	protected void handleRuntime(RuntimeException e) {
		throwRuntime(e);
	}
	
	protected void handle(InvocationTargetException e) {
		handle((Exception)e);
	}
	
	protected void handleIo(IOException e) {
		handle(e);
	}

	protected void handle(CoreException e) {
		handle((Exception)e);
	}

	protected void handleInterrupted(InterruptedException e) {
		handle(e);
	}

	protected void handle(Exception e) {
		wrapAndThrow(e);
	}
	
	/**
	 * For example, an IOException from doRun passes through handleIo and handle(Exception) to this
	 * method, and leaves run as a RuntimeException whose cause is the IOException.
	 */
	protected void wrapAndThrow(Exception e) {
		throwRuntime(new RuntimeException(e));
	}

	protected void throwRuntime(RuntimeException e) {
		throw e;
	}

	protected abstract void doRun() throws Exception;
}
