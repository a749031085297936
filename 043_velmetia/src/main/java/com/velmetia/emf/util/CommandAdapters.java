/*
 * Bridges EMF Commands and EMF transaction RunnableWithResult objects in both directions, and
 * gives untyped Commands the typed MultiResultCommand and SingleResultCommand views. The static
 * factory methods pick the adapter for each direction. Each adapter forwards calls to the one
 * object it wraps and keeps no state of its own, except the IStatus field of the runnable
 * adapters, which is stored for the caller and never read by run. Typed results are checked
 * element by element through castCollection.
 */
package com.velmetia.emf.util;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.transaction.RunnableWithResult;

/**
 * Adapters to convert between EMF Commands, {@link RunnableWithResult}
 * and commands with checked generic types.
 */
public class CommandAdapters {
	
	/**
	 * Runs a plain Command as a runnable. getResult simply forwards to the command, so it shows
	 * whatever the command holds at the moment of the call, and callers should call run first.
	 */
	public static class CommandRunnable implements RunnableWithResult<Collection<?>> {

		public final Command command;
		private IStatus status;
		
		public CommandRunnable(Command command) {
			super();
			this.command = command;
		}

		@Override
		public void run() {
			// A command that cannot execute is skipped without notice: run returns normally and
			// the status is not touched, so only the result shows that nothing ran.
			if (command.canExecute()) {
				command.execute();
			}
		}

		@Override
		public Collection<?> getResult() {
			return command.getResult();
		}

		@Override
		public void setStatus(IStatus status) {
			this.status = status;
		}

		@Override
		public IStatus getStatus() {
			return status;
		}
	}
	
	/**
	 * Same as CommandRunnable, but typed through a MultiResultCommand, so getResult needs no cast.
	 */
	public static class MultiResultRunnable<T> implements RunnableWithResult<Collection<T>> {
		
		public final MultiResultCommand<?, T> multiResultCommand;
		private IStatus status;
		
		public MultiResultRunnable(MultiResultCommand<?, T> command) {
			super();
			this.multiResultCommand = command;
		}

		@Override
		public void run() {
			if (multiResultCommand.canExecute()) {
				multiResultCommand.execute();
			}
		}

		@Override
		public Collection<T> getResult() {
			return multiResultCommand.getResult();
		}

		@Override
		public void setStatus(IStatus status) {
			this.status = status;
		}

		@Override
		public IStatus getStatus() {
			return status;
		}
	}
	
	/**
	 * Forwards every Command method to the wrapped command and narrows the affected objects and
	 * results to P and R. It needs the stored Class tokens because generic types are erased at run
	 * time.
	 */
	public static class CommandDelegate<P, R> extends AffectedResultCommand<P, R> {
		public final Command wrapped;
		
		protected final Class<P> affectedType;
		protected final Class<R> resultType;
		
		public CommandDelegate(Command wrapped, Class<P> affectedType, Class<R> resultType) {
			super();
			this.resultType = resultType;
			this.affectedType = affectedType;
			this.wrapped = wrapped;
		}
		
		@Override
		public boolean canExecute() {
			return wrapped.canExecute();
		}
		
		@Override
		public boolean canUndo() {
			return wrapped.canUndo();
		}
		
		@Override
		public void dispose() {
			wrapped.dispose();
		}
		
		@Override
		public void execute() {
			wrapped.execute();
		}
		
		@Override
		public Collection<P> getAffectedObjects() {
			// An empty collection becomes a new immutable empty list, so no element check runs.
			// Otherwise an element of the wrong type surfaces here as a ClassCastException from
			// castCollection.
			final Collection<?> affected = wrapped.getAffectedObjects();
			
			return affected.isEmpty() ?
					Collections.<P>emptyList() :
						castCollection(affected, affectedType);
		}
		
		@Override
		public String getDescription() {
			return wrapped.getDescription();
		}
		
		@Override
		public String getLabel() {
			return wrapped.getLabel();
		}
		
		@Override
		public Collection<R> getResult() {
			// Same narrowing as for the affected objects, with resultType.
			final Collection<?> results = wrapped.getResult();
			
			return results.isEmpty() ?
					Collections.<R>emptyList() :
						castCollection(results, resultType);
		}
		
		@Override
		public void redo() {
			wrapped.redo();
		}
		
		@Override
		public void undo() {
			wrapped.undo();
		}
	}
	
	public static class SingleResultCommandDelegate<P, R> extends CommandDelegate<P, R> implements SingleResultCommand<P, R> {
		
		public SingleResultCommandDelegate(Command wrapped, Class<P> affectedType, Class<R> resultType) {
			super(wrapped, affectedType, resultType);
		}
		
		@Override
		public Collection<R> getResult() {
			// This is always a one-element list, and that element is null when the wrapped command
			// produced no result.
			return Collections.singletonList(singleResult());
		}

		@Override
		public R singleResult() {
			// A wrapped command that already offers a single result is asked directly. Otherwise
			// its result collection must hold zero or one element: zero yields null, one yields
			// that element cast to R, and two or more fall through to IllegalStateException.
			if (wrapped instanceof SingleResultCommand<?, ?>) {
				Object result = ((SingleResultCommand<?, ?>)wrapped).singleResult();
				return resultType.cast(result);
			} else {
				Collection<?> result = wrapped.getResult();
				if (result.isEmpty()) {
					return null;
				}
				if (result.size() == 1) {
					return resultType.cast(result.iterator().next());
				}
			}
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Turns a RunnableWithResult into a command that can always execute but never be undone. redo
	 * throws, and singleResult reads the runnable's result, which means something only after
	 * execute has run it.
	 */
	public static class RunnableResultCommand<T> extends SingleResultTask<Object, T> {
		
		public final RunnableWithResult<T> runnable;
		
		public RunnableResultCommand(RunnableWithResult<T> runnable) {
			this.runnable = runnable;
		}
		
		@Override
		public boolean canUndo() {
			return false;
		}
		
		@Override
		public boolean canExecute() {
			return true;
		}
		
		@Override
		public void execute() {
			runnable.run();
		}
		
		@Override
		public void redo() {
			throw new UnsupportedOperationException();
		}

		@Override
		public T singleResult() {
			return runnable.getResult();
		}
	}
	
	/**
	 * Lets a plain Runnable stand where a RunnableWithResult is required; its result is always
	 * null.
	 */
	public static class RunnableAdapter implements RunnableWithResult<Object> {
		
		public final Runnable runnable;
		private IStatus status;
		
		public RunnableAdapter(Runnable runnable) {
			super();
			this.runnable = runnable;
		}

		@Override
		public void run() {
			runnable.run();
		}

		@Override
		public Object getResult() {
			return null;
		}

		@Override
		public void setStatus(IStatus status) {
			this.status = status;
		}

		@Override
		public IStatus getStatus() {
			return status;
		}
	}
	
	/**
	 * Runs a SingleResultCommand when it can execute and exposes its single result rather than a
	 * collection.
	 */
	public static class SingleResultRunnable<T> implements RunnableWithResult<T> {
		
		public final SingleResultCommand<?, T> singleResultCommand;
		private IStatus status;
		
		public SingleResultRunnable(SingleResultCommand<?, T> command) {
			super();
			this.singleResultCommand = command;
		}

		@Override
		public void run() {
			if (singleResultCommand.canExecute()) {
				singleResultCommand.execute();
			}
		}

		@Override
		public T getResult() {
			return singleResultCommand.singleResult();
		}

		@Override
		public void setStatus(IStatus status) {
			this.status = status;
		}

		@Override
		public IStatus getStatus() {
			return status;
		}
	}
	
	public static <P, R> MultiResultCommand<P, R> wrapCommand(Command wrapped, Class<P> affectedType, Class<R> resultType) {
		return new CommandDelegate<P, R>(wrapped, affectedType, resultType);
	}
	
	public static <P, R> SingleResultCommand<P, R> wrapSingleResultCommand(Command wrapped, Class<P> affectedType, Class<R> resultType) {
		return new SingleResultCommandDelegate<P, R>(wrapped, affectedType, resultType);
	}
	
	public static <T> SingleResultCommand<?, T> toSingleResultCommand(RunnableWithResult<T> runnable) {
		return new RunnableResultCommand<T>(runnable);
	}
	
	/**
	 * A runnable that already carries a result is reused as it is, so its result stays visible
	 * through singleResult. Any other Runnable is wrapped in RunnableAdapter and yields null.
	 */
	public static SingleResultCommand<?, ?> runnableToCommand(Runnable runnable) {
		return toSingleResultCommand(runnable instanceof RunnableWithResult<?>
			? (RunnableWithResult<Object>)runnable
			: new RunnableAdapter(runnable));
	}
	
	public static <T> RunnableWithResult<Collection<T>> toRunnableCollection(MultiResultCommand<?, T> command) {
		return new MultiResultRunnable<T>(command);
	}
	
	public static <T> RunnableWithResult<T> toRunnableResult(SingleResultCommand<?, T> command) {
		return new SingleResultRunnable<T>(command);
	}
	
	public static RunnableWithResult<?> toRunnable(Command comand) {
		return new CommandRunnable(comand);
	}
	
	/**
	 * Checks every element eagerly with Class.cast, which throws ClassCastException at the first
	 * mismatch and lets null elements pass. It then returns a checked view over the same
	 * collection, so later insertions through the view are type checked too.
	 */
	public static <T> Collection<T> castCollection(Collection<?> c, Class<T> elementType) {
		// Check the elements
		for (Object next : c) {
			elementType.cast(next);
		}
		
		// Elements check out. Do the cast
		return Collections.checkedCollection((Collection<T>)c, elementType);
	}
}
