package com.velmetia.obf.jobs;

import com.velmetia.obf.commands.AbstractCommand;
import com.velmetia.obf.commands.AbstractOperation;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.OperationWithResult;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A command that hands the entries of a queue to workers running side by side and gathers what
 * they give back.
 */
public abstract class MappingJob<P extends AbstractCommand.CommandParams, R> extends AbstractOperation<P, R> {

	/**
	 * Makes the parameters of one worker; the operation executor makes the worker of them.
	 */
	public interface WorkerFactory<I extends AbstractCommand.CommandParams> {

		I createInput();

		AbstractCommand.CommandParams createParams();
	}

	protected MappingJob(String label, P params) {
		super(label, params);
	}

	/**
	 * Starts one worker per processor, at most one per remaining entry, each in a job of its own; a
	 * worker takes entries from the shared queue until none is left. Waits for all of them (a
	 * cancel cancels them all), adds what each reported to the given reporter and returns the
	 * results of those that gave one, in the order they were started.
	 */
	protected List<Object> runWorkers(WorkerFactory<?> factory, ItemQueue<?> queue, ErrorReporter errors,
			final SubMonitor monitor) {
		final int count = Math.min(queue.getRemainingCount(), Runtime.getRuntime().availableProcessors());
		queue.setWorkerCount(count);
		final OperationExecutor executor = OperationExecutor.getInstance();
		final Object family = new Object();
		final List<AbstractCommand<?>> workers = new ArrayList<AbstractCommand<?>>(count);
		final List<Job> jobs = new ArrayList<Job>(count);
		for (int i = 0; i < count; i++) {
			final AbstractCommand<?> worker = executor
					.<AbstractCommand.CommandParams, AbstractCommand<AbstractCommand.CommandParams>> createOperation(factory.createParams());
			worker.setErrorReporter(ErrorReporter.create(errors.getConfiguration()));
			final Job job = new Job(getLabel()) {
				@Override
				protected IStatus run(IProgressMonitor jobMonitor) {
					return executor.runOperationSafely(worker, SubMonitor.convert(jobMonitor), null);
				}

				@Override
				public boolean belongsTo(Object other) {
					return other == family;
				}
			};
			job.setSystem(true);
			workers.add(worker);
			jobs.add(job);
			job.schedule();
		}
		final IJobManager manager = Job.getJobManager();
		boolean interrupted = false;
		try {
			manager.join(family, monitor);
		} catch (final OperationCanceledException e) {
			manager.cancel(family);
		} catch (final InterruptedException e) {
			interrupted = true;
			manager.cancel(family);
		}
		for (final Job job : jobs) {
			boolean finished = false;
			while (!finished) {
				try {
					job.join();
					finished = true;
				} catch (final InterruptedException e) {
					interrupted = true;
				}
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		final List<Object> results = new ArrayList<Object>(count);
		for (int i = 0; i < count; i++) {
			final IStatus status = jobs.get(i).getResult();
			errors.add(workers.get(i).getErrorReporter().combine(status == null ? Status.OK_STATUS : status));
			final Object result = ((OperationWithResult<?, ?>) workers.get(i)).getResult();
			if (result != null) {
				results.add(result);
			}
		}
		return results;
	}
}
