package com.velmetia.obf.jobs;

import com.velmetia.logging.StatusLog;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Creates jobs for requests and runs them.
 */
public class JobManager {

	/**
	 * A job that ended with an error, or threw.
	 */
	public static class JobFailedException extends Exception {
		private static final long serialVersionUID = 1L;

		private final IStatus status;

		public JobFailedException(String message, IStatus status, Throwable cause) {
			super(message, cause);
			this.status = status;
		}

		/**
		 * The status the job ended with; null if it threw.
		 */
		public IStatus getStatus() {
			return status;
		}
	}

	private static final JobManager INSTANCE = new JobManager();

	public static JobManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Creates the job for the request through the factory declared in the job class that
	 * encloses the request class.
	 */
	@SuppressWarnings("unchecked")
	public <J extends AbstractJob<R>, R extends AbstractJob.Request> J createJob(R request) {
		Class<?> jobClass = request.getClass().getEnclosingClass();
		if (jobClass != null) {
			for (Class<?> nested : jobClass.getDeclaredClasses()) {
				if (AbstractJob.Factory.class.isAssignableFrom(nested)) {
					try {
						AbstractJob.Factory<J, R> factory = (AbstractJob.Factory<J, R>) nested
								.getDeclaredConstructor().newInstance();
						return factory.create(request);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException("Unable to create the factory " + nested.getName(), e);
					}
				}
			}
		}
		throw new IllegalArgumentException("No job factory for " + request.getClass().getName());
	}

	/**
	 * Runs the job in the calling thread. A status that is not OK goes to the log; an error
	 * status, or an exception of the job, ends in a JobFailedException.
	 */
	public void runJob(AbstractJob<?> job, IProgressMonitor monitor, StatusLog log) throws JobFailedException {
		IStatus status;
		try {
			status = job.execute(monitor != null ? monitor : new NullProgressMonitor(), null);
		} catch (ExecutionException e) {
			throw new JobFailedException(job.getLabel() + " failed", null, e);
		} catch (RuntimeException e) {
			throw new JobFailedException(job.getLabel() + " failed", null, e);
		}
		if (status != null && !status.isOK() && log != null) {
			log.log(status);
		}
		if (status != null && status.getSeverity() == IStatus.ERROR) {
			throw new JobFailedException(status.getMessage(), status, status.getException());
		}
	}
}
