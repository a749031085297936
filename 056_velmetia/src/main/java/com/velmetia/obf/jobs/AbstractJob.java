package com.velmetia.obf.jobs;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * An operation that does the work asked for by its request. The {@link JobManager} creates it
 * through the {@link Factory} that the job class declares, and runs it directly or as a scheduled
 * job (see {@link JobUtil}).
 */
public abstract class AbstractJob<R extends AbstractJob.Request> extends AbstractOperation {

	/**
	 * The input of a job. A request class is declared inside the job class that serves it.
	 */
	public static class Request {
	}

	/**
	 * Creates the job for a request. A job class declares its factory as a nested class with a
	 * public no-argument constructor.
	 */
	public abstract static class Factory<J extends AbstractJob<R>, R extends Request> {
		public abstract J create(R request);
	}

	/**
	 * The kind of work a job does; scheduled jobs belong to the family of their kind.
	 */
	public enum JobKind {
		LAYOUT
	}

	private final R request;

	protected AbstractJob(String label, R request) {
		super(label);
		this.request = request;
	}

	public R getRequest() {
		return request;
	}

	protected abstract IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException, CoreException;

	protected abstract JobKind jobKind();

	/**
	 * The rule a scheduled job holds while it runs; null for none.
	 */
	public ISchedulingRule getRule() throws CoreException {
		return null;
	}

	/**
	 * Runs doExecute; a CoreException becomes an ExecutionException.
	 */
	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		try {
			return doExecute(monitor, info);
		} catch (CoreException e) {
			throw new ExecutionException(e.getMessage(), e);
		}
	}

	@Override
	public boolean canUndo() {
		return false;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return execute(monitor, info);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		throw new ExecutionException(getLabel() + " cannot be undone");
	}
}
