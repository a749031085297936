package com.velmetia.umllab.operation;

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

import com.velmetia.logging.StatusLog;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;

/**
 * A specialization of {@link ResultCommand} that
 * streamlines concurrent execution of like operations on multiple units
 * of input parameter data.
 */
public abstract class ParallelOperation<P extends UmlCommandArguments, R>
		extends ResultCommand<P, R> {

	/**
	 * A source of parameters for the parallel operations.
	 */
	protected static interface ParameterSource<Param extends UmlCommandArguments> {

		/**
		 * Gets the next parameterization.
		 * 
		 * @return the next argument data
		 */
		Param next();
	}

	private ISchedulingRule schedulingRule;
	private boolean ruleBusy;

	/**
	 * Initializes me.
	 * 
	 * @param label my label
	 * @param params my parameters
	 */
	public ParallelOperation(String label, P params) {
		super(label, params);
	}

	/**
	 * Executes operations for several units of input in parallel, running
	 * in the current thread those that cannot be scheduled as jobs.
	 * 
	 * @param paramSource the source of input parameterization
	 * @param cursor the cursor over the input data, whose batch size is set
	 *    to the number of operations
	 * @param parentLog logging of status
	 * @param monitor a progress monitor
	 * 
	 * @return the operations' non-null results
	 */
	protected <Param extends UmlCommandArguments, Result> List<Result> runParallel(
			ParameterSource<Param> paramSource,
			ListCursor<?> cursor, StatusLog parentLog, IProgressMonitor monitor) {

		int availableProcessors = Runtime.getRuntime().availableProcessors();
		// At most one operation per processor and never more than there are data items: 10 items
		// on 4 processors gives 4. Empty data gives 0, so nothing runs and an empty list is
		// returned.
		int count = Math.min(cursor.getData().size(), availableProcessors);
		List<Job> jobs = new ArrayList<Job>();
		List<StatusLog> logs = new ArrayList<StatusLog>();
		@SuppressWarnings("unchecked")
		List<ResultCommand<UmlCommandArguments, Object>> operations =
			new ArrayList<ResultCommand<UmlCommandArguments, Object>>(count);
		int scheduledCount = 0;
		
		// The cursor's batch is sized to match, so each parameter taken below corresponds to one
		// batch item.
		cursor.setBatchSize(count);

		// get my scheduling rule and the parent job's, if applicable
		// in order to manage what we can schedule
		ISchedulingRule rule = null;
		// A failure to get my rule is logged and treated as no rule, so only the parent rule can
		// then cause conflicts.
		try {
			rule = getSchedulingRule();
		} catch (CoreException e) {
			getContext().log(e.getStatus());
		}

		IJobManager jobMgr = Job.getJobManager();
		Job parent = jobMgr.currentJob();
		ISchedulingRule parentRule = (parent == null)
			? null
			: parent.getRule();

		// all jobs share one family so that they can be joined together
		Object family = new Object();
		// jobs, logs and operations grow in step, so index i refers to the same unit in all three
		// and in need.
		for (int i = 0; i < count; i++) {
			@SuppressWarnings("unchecked")
			Param param = paramSource.next();
			
			@SuppressWarnings("unchecked")
			ResultCommand<UmlCommandArguments, Object> operationInstance = (ResultCommand<UmlCommandArguments, Object>) OperationExecutor
					.getInstance().createOperation(param);
			
			StatusLog nextLog = StatusLog.create(parentLog.getSeverity2());
			Job job = OperationJobs.createDomainJob(operationInstance, nextLog,
					family);
			logs.add(nextLog);
			operations.add(operationInstance);

			// Jobs whose rules don't conflict are scheduled. Conflicting but contained ones run in
			// this thread. Any other conflicting job is rejected.
			if (canRunConcurrently(job, rule, parentRule)) {
				scheduledCount++;
				jobs.add(job);
			} else if (!isRuleContained(job, rule, parentRule)) {
				throw new IllegalArgumentException(new StringBuilder(
					"Nested rule ").append(job.getRule())
					.append(" conflicts with parent rule ")
					.append((parentRule != null) ? parentRule : rule)
					.toString());
			} else {
				// placeholder for a job that is run in this thread instead
				jobs.add(null);
			}
		}

		// Holds statuses only for operations run in this thread; slots of scheduled jobs stay
		// null.
		IStatus[] need = new IStatus[count];
		try {
			for (Job next : jobs) {
				if (next != null) {
					next.schedule();
				}
			}

			// for jobs we couldn't schedule, run the operations here in serial
			if (scheduledCount != count) {
				OperationExecutor executor = OperationExecutor.getInstance();
				for (int i = 0; i < count; i++) {
					if (jobs.get(i) == null) {
						ResultCommand<UmlCommandArguments, Object> operation = operations
								.get(i);
						StatusLog log = logs.get(i);
						IStatus status;
						try {
							status = executor.runOperation(operation, monitor,
									log);
						} catch (OperationExecutor.OperationException e) {
							status = e.getStatus();
						}

						need[i] = status;
					}
				}
			}

			// wait for scheduled jobs to finish
			if (scheduledCount != 0) {
				try {
					// Cancelling the monitor cancels the whole family. Interruption just stops
					// waiting, so the results below come from whatever has finished.
					jobMgr.join(family, monitor);
				} catch (OperationCanceledException e) {
					jobMgr.cancel(family);
				} catch (InterruptedException e) {
					// ignore interruption
					;
				}
			}

			// Null results are dropped, so the list can be shorter than count and its positions
			// need not match the inputs.
			List<Result> results = new ArrayList<Result>();
			for (ResultCommand<UmlCommandArguments, Object> next : operations) {
				@SuppressWarnings("unchecked")
				Result result = (Result) next.getResult();
				if (result != null) {
					results.add(result);
				}
			}

			return results;
		} finally {
			// Runs even when an exception propagates, so each child log reaches the parent. A job
			// still running or cancelled may have no result, which counts as OK.
			int i = 0;
			for (StatusLog next : logs) {
				Job job = jobs.get(i);
				IStatus result = (job != null)
					? job.getResult()
					: need[i];
				if (result == null) {
					result = Status.OK_STATUS;
				}

				parentLog.log(next.combine(result));

				i++;
			}
		}
	}

	private boolean canRunConcurrently(Job job, ISchedulingRule rule,
			ISchedulingRule parentRule) {

		// A job without a rule never conflicts. A parent rule identical to my own is checked only
		// once.
		ISchedulingRule jobRule = job.getRule();

		if ((jobRule != null) && (
				// my own rule conflicts with the job's rule
				((rule != null) && rule.isConflicting(jobRule))
				// a distinct parent rule conflicts with the job's rule
				|| ((parentRule != null) && (parentRule != rule)
					&& parentRule.isConflicting(jobRule)))) {

			return false;
		} else {
			return true;
		}
	}
	
	private boolean isRuleContained(Job job, ISchedulingRule rule,
			ISchedulingRule parentRule) {

		// A job without a rule always counts as contained.
		ISchedulingRule jobRule = job.getRule();

		if ((jobRule != null) && (
				// my own rule does not contain the job's rule
				((rule != null) && !rule.contains(jobRule))
				// a distinct parent rule does not contain the job's rule
				|| ((parentRule != null) && (parentRule != rule)
					&& !parentRule.contains(jobRule)))) {

			return false;
		} else {
			return true;
		}
	}
	@Override
	public final ISchedulingRule getSchedulingRule() throws CoreException {
		// Creates the rule once and caches it. The first caller to find none marks the rule busy
		// and creates it outside the lock while other callers wait. If creation throws, the flag
		// is cleared and the next caller tries again.
		boolean runCreate = false;
		try {
			synchronized (this) {
				while (ruleBusy) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						// Interruption while waiting is reported as a failure to get the rule.
						throw new CoreException(new Status(IStatus.ERROR,
								"com.velmetia.umllab",
								"Unable to acquire scheduling rule: interrupted!",
								e));
					}
				}

				if (schedulingRule == null) {
					ruleBusy = true;
				}
			}

			// create the rule outside the lock; other callers wait until
			// the creation has finished
			if (schedulingRule == null) {
				runCreate = true;
				schedulingRule = createSchedulingRule();
			}
		} finally {
			if (runCreate) {
				synchronized (this) {
					ruleBusy = false;
					this.notifyAll();
				}
			}
		}

		return schedulingRule;
	}

	/**
	 * Creates the scheduling rule that is cached by
	 * {@link #getSchedulingRule()}.
	 * 
	 * @return my scheduling rule
	 * @throws CoreException on failure to create the scheduling rule
	 * 
	 * @see #getSchedulingRule()
	 */
	protected ISchedulingRule createSchedulingRule() throws CoreException {
		return super.getSchedulingRule();
	}
}
