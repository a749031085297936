package com.velmetia.command;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

import com.velmetia.obf.logging.Logger2;

/**
 * Abstract base class for operations that execute in parallel by using jobs.
 */
public abstract class ParallelExecutionOperation<P extends ModelOperation.Arguments, R>
		extends AbstractResultOperation<P, R> {
	/**
	 * Supplier of operation parameters for parallel execution portions.
	 */
	protected static interface ParameterSupplier<Param extends ModelOperation.Arguments> {
		/**
		 * Creates a new parameter object for a parallel execution portion.
		 * 
		 * @return the parameter object
		 */
		Param createParameter();
	}

	/**
	 * Initializes me with an operation label and arguments.
	 * 
	 * @param label
	 *            my operation label
	 * @param arguments
	 *            my arguments
	 */
	public ParallelExecutionOperation(String label, P arguments) {
		super(label, arguments);
	}

	/**
	 * Executes a number of operation instances in parallel, as per a given
	 * parameter supplier.
	 * 
	 * @param parameterSupplier
	 *            supplies parameters for the parallel portions
	 * @param contextCursor
	 *            a cursor over the items to split among the parallel portions
	 * @param logger
	 *            a context logger for my operation
	 * @param monitor
	 *            a progress monitor
	 * @return the non-<code>null</code> results of the executions
	 */
	protected <Param extends ModelOperation.Arguments, Result> List<Result> executeParallel(
			ParameterSupplier<Param> parameterSupplier,
			ListCursor<?> contextCursor, Logger2 logger,
			IProgressMonitor monitor) {

		int cores = Runtime.getRuntime().availableProcessors();
		// One job per processor at most, never more than there are items: 10 items on 4 processors
		// give 4 jobs, 2 items on 8 give 2, and no items give an empty result.
		int neededJobs = Math.min(contextCursor.getItems().size(), cores);

		// one cursor step per job
		contextCursor.setStep(neededJobs);

		List<Job> jobs = new ArrayList<Job>();
		List<Logger2> loggers = new ArrayList<Logger2>();
		List<AbstractResultOperation<Param, Result>> operations = new ArrayList<AbstractResultOperation<Param, Result>>(
				neededJobs);

		// obtain my rule
		ISchedulingRule myRule = null;
		// If the rule cannot be obtained, the failure is logged and portions are checked as if
		// there were no own rule.
		try {
			myRule = getSchedulingRule();
		} catch (CoreException e) {
			getContext().log(e.getStatus());
		}

		IJobManager jobManager = Job.getJobManager();

		// obtain the current job's rule
		Job currentJob = jobManager.currentJob();
		ISchedulingRule currentRule = (currentJob == null) ? null : currentJob
				.getRule();

		// A fresh object as family, so the join below waits only for these jobs.
		Object jobFamily = new Object();

		// create a job for each parallel portion
		int nestedJobs = 0;
		IProgressMonitor jobMonitor = monitor;
		for (int i = 0; i < neededJobs; i++) {
			Param arguments = parameterSupplier.createParameter();
			AbstractResultOperation<Param, Result> operation = (AbstractResultOperation<Param, Result>) OperationContext
					.getInstance().createOperation(arguments);
			Logger2 nestedLogger = Logger2.create(logger.getSettings());

			Job job = OperationRunner.createJob(operation, nestedLogger,
					jobFamily);

			loggers.add(nestedLogger);
			operations.add(operation);

			// check whether we can execute this one as an independent job
			if (isCompatible(job, myRule, currentRule)) {
				// A job conflicting with a rule already held would wait for that rule while this
				// thread waits for the job, so only non-conflicting jobs are scheduled.
				nestedJobs++;
				jobs.add(job);
			} else {
				// Running inline needs the rules held here to contain the portion's rule;
				// otherwise the portion is refused.
				if (isNestedCompatible(job, myRule, currentRule)) {
					// will run directly after all jobs have been scheduled
					jobs.add(null); // place-holder
				} else {
					throw new IllegalArgumentException(
							"Nested rule " + job.getRule() + //$NON-NLS-1$
									" conflicts with parent rule " + //$NON-NLS-1$
									(currentRule != null ? currentRule
											: myRule));
				}
			}
		}

		// statuses of the portions executed directly
		IStatus[] statuses = new IStatus[neededJobs];

		// Index i in jobs, operations, loggers and statuses refers to the same portion; a null job
		// marks a portion run directly.
		try {
			// schedule the jobs that can be
			for (Job next : jobs) {
				if (next != null) {
					next.schedule();
				}
			}

			// run the portions that could not be scheduled as jobs directly
			if (nestedJobs != neededJobs) {
				// Direct portions run one after another on this thread while the scheduled jobs
				// already run, all sharing the caller's monitor.
				OperationContext context = OperationContext.getInstance();

				for (int i = 0; i < neededJobs; i++) {
					if (jobs.get(i) == null) {
						// invoke the operation directly
						AbstractResultOperation<Param, Result> operation = operations
								.get(i);
						Logger2 nestedLogger = loggers.get(i);

						IStatus status;
						try {
							status = context.execute(operation, jobMonitor, nestedLogger);
						} catch (OperationContext.OperationException e) {
							status = e.getStatus();
						}

						statuses[i] = status;
					}
				}
			}

			// now wait for all jobs to execute
			if (nestedJobs != 0) {
				// wait for all jobs to execute
				try {
					// Cancelling through the monitor cancels the whole family; an interrupt just
					// ends the wait early.
					jobManager.join(jobFamily, jobMonitor);
				} catch (OperationCanceledException e) {
					jobManager.cancel(jobFamily);
				} catch (InterruptedException e) {
					// swallow
				}
			}

			// collect the operation results
			List<Result> results = new ArrayList<Result>();
			// Results keep portion order but drop nulls, so the list can be shorter than the
			// number of portions.
			for (AbstractResultOperation<Param, Result> next : operations) {
				Result nextResult = next.getResult();
				if (nextResult != null) {
					results.add(nextResult);
				}
			}

			return results;
		} finally {
			// get the results to the main log
			int i = 0;
			// Runs even when execution throws, so each nested log reaches the main logger once
			// with its status.
			for (Logger2 nested : loggers) {
				Job job = jobs.get(i);
				// a job reports its own result, direct execution produced the
				// status directly
				IStatus status = job != null ? job.getResult() : statuses[i];

				// A job that has not finished also has a null result and is logged as OK.
				if (status == null) {
					// no status logged -> successful
					status = Status.OK_STATUS;
				}

				logger.log(nested.withStatus(status));
				i++;
			}
		}
	}

	private boolean isCompatible(Job job, ISchedulingRule myRule,
			ISchedulingRule parentRule) {
		ISchedulingRule ruleContainer = job.getRule();
		if (ruleContainer != null) {
			// compare this parallel task's rule to my rule and my parent's
			// rule
			if ((myRule != null) && myRule.isConflicting(ruleContainer)) {
				return false;
			}

			// The parent rule is skipped when it is the same object as my rule, which was already
			// checked.
			if ((parentRule != null) && (parentRule != myRule) &&
					parentRule.isConflicting(ruleContainer)) {
				return false;
			}
		}

		return true;
	}

	private boolean isNestedCompatible(Job job, ISchedulingRule myRule,
			ISchedulingRule parentRule) {
		ISchedulingRule ruleContainer = job.getRule();
		if (ruleContainer != null) {
			// if my rule doesn't contain this parallel task's rule (and I have
			// a rule at all), or my parent's rule doesn't contain it (not
			// counting my rule because I've already checked it), then it's a
			// problem
			if (((myRule != null) && !myRule.contains(ruleContainer)) ||
					((parentRule != null) && (parentRule != myRule) &&
					!parentRule.contains(ruleContainer))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * {@inheritDoc} The rule is obtained once, by only one thread, and then
	 * cached.
	 * <p>
	 * <b>Clients that have their own scheduling rules must override
	 * {@link #acquireSchedulingRule()}.</b>
	 */
	@Override
	public final ISchedulingRule getSchedulingRule() throws CoreException {
		// Only one thread acquires the rule while others wait on busy. Acquisition runs outside
		// the monitor, and if it throws or returns null, busy is cleared and a later call tries
		// again.
		boolean mustReleaseLock = false;

		try {
			// this ensures that only one thread is getting the rule
			synchronized (this) {
				// wait for one thread to acquire the rule
				while (busy) {
					try {
						wait();
					} catch (InterruptedException e) {
						// The waiting thread never set busy, so an interrupt here has nothing to
						// release.
						throw new CoreException(new Status(IStatus.ERROR,
								"com.velmetia.umllab", //$NON-NLS-1$
								"Unable to acquire scheduling rule: interrupted!", //$NON-NLS-1$
								e));
					}
				}

				if (schedulingRule == null) {
					busy = true;
					mustReleaseLock = true;
				}
			}

			if (schedulingRule == null) {
				schedulingRule = acquireSchedulingRule();
			}
		} finally {
			if (mustReleaseLock) {
				synchronized (this) {
					busy = false;
					notifyAll();
				}
			}
		}

		return schedulingRule;
	}

	/**
	 * Acquires the scheduling rule for this operation, if any. The default
	 * implementation returns the inherited rule. Subclasses may override.
	 * 
	 * @return the scheduling rule
	 * @throws CoreException
	 *             on failure to acquire the rule
	 */
	protected ISchedulingRule acquireSchedulingRule() throws CoreException {
		return super.getSchedulingRule();
	}

	private ISchedulingRule schedulingRule;

	private boolean busy;
}
