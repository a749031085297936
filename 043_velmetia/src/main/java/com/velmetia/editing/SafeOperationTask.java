/*
 * Routes exceptions thrown by a SafeRunnable task to a caller-supplied EMF ExceptionHandler,
 * falling back to SafeRunnable's own handling when none is given. When the handler is also a
 * TypedExceptionHandler it becomes the reporter, and each exception type then gets its own
 * callback. SafeOperationTask serves plain Runnables through RunnableTask, and ExceptionAwareTask
 * does the same for result-producing work through RunnableWithResultTask.
 */
package com.velmetia.editing;

import com.velmetia.emf.util.ExceptionDispatcher;
import com.velmetia.emf.util.SafeRunnable;
import com.velmetia.emf.util.TypedExceptionHandler;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.transaction.ExceptionHandler;
import org.eclipse.emf.transaction.RunnableWithResult;

/**
 * <code>SafeRunnable</code> variant providing opportunity for
 * custom exception handling through an <code>ExceptionHandler</code>, with typed
 * callbacks when that handler is a <code>TypedExceptionHandler</code>.
 * <p>
 * Accepts both plain runnables and <code>RunnableWithResult</code>s.
 * </p>
 * 
 */
public abstract class SafeOperationTask extends SafeRunnable {
	/**
	 * Generic handler; when it is null, the superclass methods apply.
	 */
	private final ExceptionHandler handler;
	
	/**
	 * The same object as handler when that handler is typed, otherwise null; its presence selects
	 * the typed callbacks below.
	 */
	private final TypedExceptionHandler reporter;
	
	public SafeOperationTask(ExceptionHandler handler) {
		super();
		
		this.handler = handler;
		this.reporter = (handler instanceof TypedExceptionHandler)? (TypedExceptionHandler)handler : null;
	}
	
	public SafeOperationTask(TypedExceptionHandler reporter) {
		super();
		
		this.handler = reporter;
		this.reporter = reporter;
	}

	/**
	 * A reporter takes precedence, with ExceptionDispatcher.dispatchRuntime receiving the
	 * exception and the reporter; without one the plain handler is used, and without either the
	 * SafeRunnable default.
	 */
	@Override
	protected void handleRuntime(RuntimeException e) {
		if (reporter != null) {
			ExceptionDispatcher.dispatchRuntime(e, reporter);
		} else if (handler != null) {
			handler.handleException(e);
		} else {
			super.handleRuntime(e);
		}
	}
	
	/**
	 * {@inheritDoc}  Delegates to the reporter if there is one, otherwise
	 * to the incremental handler.
	 */
	@Override
	protected void handle(Exception e) {
		// Same precedence as handleRuntime, using dispatchTyped for all other exceptions.
		if (reporter != null) {
			ExceptionDispatcher.dispatchTyped(e, reporter);
		} else if (handler != null) {
			handler.handleException(e);
		} else {
			super.handle(e);
		}
	}
	
	/**
	 * Each typed override below follows one rule: without a reporter the superclass handles the
	 * exception, and with one the matching reporter callback does.
	 */
	@Override
	public void handleUnsupported(UnsupportedOperationException e) {
		if (reporter == null) {
			super.handleUnsupported(e);
		} else {
			reporter.handleUnsupportedOperation(e);
		}
	}
	
	@Override
	public void handleIllegalArgument(IllegalArgumentException e) {
		if (reporter == null) {
			super.handleIllegalArgument(e);
		} else {
			reporter.handleIllegalArgument(e);
		}
	}
	
	@Override
	public void handleNullPointer(NullPointerException e) {
		if (reporter == null) {
			super.handleNullPointer(e);
		} else {
			reporter.handleNullPointer(e);
		}
	}
	
	@Override
	public void handle(InvocationTargetException e) {
		if (reporter == null) {
			super.handle(e);
		} else {
			reporter.handleInvocationTarget(e);
		}
	}
	
	@Override
	public void handleIo(IOException e) {
		// IO and core exceptions have no dedicated callback, so they reach the reporter's general
		// handleException.
		if (reporter == null) {
			super.handleIo(e);
		} else {
			reporter.handleException(e);
		}
	}
	
	@Override
	public void handle(CoreException e) {
		if (reporter == null) {
			super.handle(e);
		} else {
			reporter.handleException(e);
		}
	}
	
	@Override
	public void handleInterrupted(InterruptedException e) {
		if (reporter == null) {
			super.handleInterrupted(e);
		} else {
			reporter.handleInterrupted(e);
		}
	}
	
	/**
	 * Runnable with result that provides a typed exception handling callback.
	 */
	public static abstract class ExceptionAwareTask<T> extends SafeRunnable.ResultRunnable<T> {
		private final ExceptionHandler handler;
		
		private final TypedExceptionHandler reporter;
		
		public ExceptionAwareTask(ExceptionHandler handler) {
			super();
			
			this.handler = handler;
			this.reporter = (handler instanceof TypedExceptionHandler) ? (TypedExceptionHandler)handler : null;
		}
		
		public ExceptionAwareTask(TypedExceptionHandler reporter) {
			super();
			
			this.handler = reporter;
			this.reporter = reporter;
		}
		
		/**
		 * Unlike SafeOperationTask, runtime and general exceptions skip the dispatcher and go
		 * straight to the handler even when it is typed; only the specific overrides below use the
		 * reporter.
		 */
		@Override
		protected void handleRuntime(RuntimeException e) {
			if (handler == null) {
				super.handleRuntime(e);
			} else {
				handler.handleException(e);
			}
		}
		
		/**
		 * {@inheritDoc}  Delegates to the incremental handler.
		 */
		@Override
		protected void handle(Exception e) {
			if (handler == null) {
				super.handle(e);
			} else {
				handler.handleException(e);
			}
		}
		
		@Override
		public void handleUnsupported(UnsupportedOperationException e) {
			if (reporter == null) {
				super.handleUnsupported(e);
			} else {
				reporter.handleUnsupportedOperation(e);
			}
		}
		
		@Override
		public void handleIllegalArgument(IllegalArgumentException e) {
			if (reporter == null) {
				super.handleIllegalArgument(e);
			} else {
				reporter.handleIllegalArgument(e);
			}
		}
		
		@Override
		public void handleNullPointer(NullPointerException e) {
			if (reporter == null) {
				super.handleNullPointer(e);
			} else {
				reporter.handleNullPointer(e);
			}
		}
		
		@Override
		public void handle(InvocationTargetException e) {
			if (reporter == null) {
				super.handle(e);
			} else {
				reporter.handleInvocationTarget(e);
			}
		}
		
		@Override
		public void handleIo(IOException e) {
			if (reporter == null) {
				super.handleIo(e);
			} else {
				reporter.handleException(e);
			}
		}
		
		@Override
		public void handle(CoreException e) {
			if (reporter == null) {
				super.handle(e);
			} else {
				reporter.handleException(e);
			}
		}
		
		@Override
		public void handleInterrupted(InterruptedException e) {
			if (reporter == null) {
				super.handleInterrupted(e);
			} else {
				reporter.handleInterrupted(e);
			}
		}
	}
	
	/**
	 * Adapter for incremental exception handlers on a plain {@link Runnable}.
	 * 
	 */
	public static final class RunnableTask extends SafeOperationTask {
		/**
		 * Work executed by doRun; any exception it throws is routed by the handlers inherited from
		 * SafeOperationTask.
		 */
		private final Runnable runnable;
		
		public RunnableTask(Runnable runnable, ExceptionHandler handler) {
			// Only the generic-handler constructor is offered, but a typed handler passed here is
			// still detected and used as the reporter.
			super(handler);
			
			this.runnable = runnable;
		}

		@Override
		protected void doRun() throws Exception {
			runnable.run();
		}
	}
	
	/**
	 * Adapter for incremental exception handlers on a {@link RunnableWithResult}.
	 * 
	 */
	public static final class RunnableWithResultTask<T> extends ExceptionAwareTask<T> {
		private final RunnableWithResult<T> task;
		
		public RunnableWithResultTask(RunnableWithResult<T> task, ExceptionHandler handler) {
			super(handler);
			
			this.task = task;
		}

		/**
		 * Runs the wrapped task, then returns the result it stored; exceptions from run are
		 * handled as in ExceptionAwareTask.
		 */
		@Override
		public T calculate() throws Exception {
			task.run();
			
			return task.getResult();
		}
	}
}
