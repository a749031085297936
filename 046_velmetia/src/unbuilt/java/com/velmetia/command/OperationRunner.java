/*
 * Turns undoable operations into Eclipse jobs and runs them, either scheduled in the background or
 * synchronously with the caller blocked until they finish. createJob picks the job kind from the
 * operation's scheduling rule: a rule yields a workspace job holding that rule, and no rule yields
 * a plain background job. Both job kinds route their run through executeOperation. That method
 * hands ModelOperations to the shared OperationContext and runs any other operation on its
 * operation history. The runJob overloads all funnel into the four-argument form, which sets the
 * user flag and then either schedules the job or waits for it.
 */
package com.velmetia.command;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.command.Command;

import com.velmetia.obf.logging.Logger2;
import com.velmetia.obf.logging.StatusLogger;
import com.velmetia.obf.problem.OperationJob;
import com.velmetia.plugin.UmlLabPlugin;

/**
 * Creates and schedules jobs that execute undoable operations.
 */
public class OperationRunner {

	/**
	 * Common view of both job kinds, so the static helpers and getSchedulingRule can read the
	 * operation, rule, target and logging context of whichever job is running.
	 */
	private static interface ScheduledOperation {

		IUndoableOperation getOperation();

		/**
		 * Neither job class declares this method, so it is met by a getRule inherited from the job
		 * superclass; for a workspace job built by createJob it returns the rule set there.
		 */
		ISchedulingRule getRule();

		Object getTarget();

		Logger2 getContext();

	}

	/**
	 * Job built by createJob when the operation has no scheduling rule.
	 */
	private static final class BackgroundOperationJob extends OperationJob implements ScheduledOperation {

		private final Object target;

		private final Logger2 context;

		private final IUndoableOperation operation;

		BackgroundOperationJob(final Plugin plugin,
		                       final IUndoableOperation operation,
		                       final Logger2 context,
		                       final Object target) {
			// The operation's label becomes the job name, so the operation must be non-null when
			// the job is constructed.
			super(plugin, operation.getLabel());
			this.operation = operation;
			this.target = target;
			this.context = context;
		}

		@Override
		public IUndoableOperation getOperation() {
			return this.operation;
		}

		@Override
		public Object getTarget() {
			return this.target;
		}

		@Override
		public Logger2 getContext() {
			return this.context;
		}

		@Override
		protected IStatus run(final IProgressMonitor monitor) {
			try {
				return executeOperation(this, monitor);
			}
			catch (final OperationContext.OperationException e) {
				// The exception's status becomes the job result, so a failed history execution
				// ends the job with an ERROR status instead of escaping run.
				return e.getStatus();
			}
		}

		@Override
		protected void canceling() {
			super.canceling();
			// The superclass's cancel handling runs first; after it, an operation that implements
			// Invocable gets its perform() call.
			cancelOperation(this);
		}

		@Override
		public boolean belongsTo(final Object o) {
			// A job matches its own target and the UmlLabPlugin family before falling back to the
			// superclass membership test.
			if (belongsToTarget(this, o)) {
				return true;
			}

			return super.belongsTo(o);
		}
	}

	/**
	 * Job built by createJob when the operation reports a scheduling rule; createJob sets that
	 * rule on it before handing it out.
	 */
	private static final class WorkspaceOperationJob extends OperationJob.WorkspaceJobBase
			implements ScheduledOperation {

		private final Object target;

		private final Logger2 context;

		private final IUndoableOperation operation;

		WorkspaceOperationJob(final Plugin plugin,
		                      final IUndoableOperation operation,
		                      final Logger2 context,
		                      final Object target) {
			super(plugin, operation.getLabel());
			this.operation = operation;
			this.target = target;
			this.context = context;
		}

		@Override
		public IUndoableOperation getOperation() {
			return this.operation;
		}

		@Override
		public Object getTarget() {
			return this.target;
		}

		@Override
		public Logger2 getContext() {
			return this.context;
		}

		@Override
		public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException {
			// Unlike the background job, an OperationException is not caught here, so it leaves
			// runInWorkspace instead of being returned as a status.
			return executeOperation(this, monitor);
		}

		@Override
		protected void canceling() {
			super.canceling();
			cancelOperation(this);
		}

		@Override
		public boolean belongsTo(final Object o) {
			if (belongsToTarget(this, o)) {
				return true;
			}

			return super.belongsTo(o);
		}

	}

	/**
	 * Executes a scheduled operation.
	 * <p>
	 * This method executes a plain undoable operation on the operation history, or a ModelOperation.
	 * </p>
	 *
	 * @param scheduled the operation to be executed
	 * @param monitor   the progress monitor to use to display progress and receive requests for cancellation
	 * @return the resulting status of executing the operation
	 *
	 * @throws OperationContext.OperationException if a failure is detected during execution
	 */
	static IStatus executeOperation(final ScheduledOperation scheduled,
	                                final IProgressMonitor monitor) throws OperationContext.OperationException {
		final IUndoableOperation operation = scheduled.getOperation();

		// ModelOperations run through OperationContext with the job's logging context. Everything
		// else runs on the context's operation history, with that logging context converted by
		// toInfo into the info argument.
		if (operation instanceof ModelOperation) {
			return OperationContext.getInstance().runOperation((ModelOperation<?>) operation, monitor,
															   scheduled.getContext());
		}
		else
		// execute normal ops on the history
		{
			try {
				return OperationContext.getInstance().getHistory().execute(operation, monitor,
																		   OperationContext.toInfo(
																				   scheduled.getContext()));
			}
			catch (final ExecutionException e) {
				// When the ExecutionException has a cause, the cause is stored in the status in
				// place of the wrapper, so the logged error points at the underlying failure. The
				// message still comes from the wrapper.
				throw new OperationContext.OperationException(
						new Status(IStatus.ERROR, "com.velmetia.umllab", e.getMessage(),
								   (e.getCause() == null) ? e : e.getCause()));
			}
		}
	}

	static boolean belongsToTarget(final ScheduledOperation scheduled,
	                               final Object o) {
		// This is an identity comparison, so a job matches only the exact target object it was
		// created with; a null target also matches a null family.
		if (scheduled.getTarget() == o) {
			return true;
		}

		// every operation job belongs to the plug-in's job family
		if (UmlLabPlugin.class == o) {
			return true;
		}

		return false;
	}

	static void cancelOperation(final ScheduledOperation scheduled) {
		// Operations that don't implement Invocable get nothing beyond the superclass's canceling.
		if (scheduled.getOperation() instanceof Invocable) {
			((Invocable) scheduled.getOperation()).perform();
		}
	}

	public static void scheduleOperation(final IUndoableOperation operation) {
		scheduleOperation(UmlLabPlugin.getInstance(), operation);
	}

	public static void scheduleOperation(final Plugin plugin,
	                                     final IUndoableOperation operation) {
		// Passing true as schedule leads through the three-argument runJob to a non-user job
		// scheduled with no delay, so this returns immediately.
		runJob(createJob(plugin, operation), true);
	}

	public static void scheduleRequest(final Plugin plugin, final ModelOperation.Arguments arguments) {
		// The operation comes from OperationContext.createOperation for these arguments. The job
		// is scheduled at once as a non-user job, whereas scheduleUserRequest sets the user flag.
		runJob(createJob(plugin, OperationContext.getInstance().createOperation(arguments)), false, true, 0);
	}

	public static IStatus runJob(final Job job,
	                             final boolean schedule) {
		return runJob(job, schedule, 0);
	}

	public static IStatus runJob(final Job job,
	                             final boolean schedule,
	                             final long delay) {
		// On this path the user flag is always false.
		return runJob(job, false, schedule, delay);
	}

	public static void scheduleUserRequest(final Plugin plugin, final ModelOperation.Arguments arguments) {
		runJob(createJob(plugin, OperationContext.getInstance().createOperation(arguments)), true, true, 0);
	}

	public static IStatus runJob(final Job job,
	                             final boolean user,
	                             final boolean schedule,
	                             final long delay) {
		// The user flag is set first because Job.setUser must be called before the job is
		// scheduled.
		job.setUser(user);

		if (schedule) {
			// A scheduled job is not waited for, so the caller gets null and has to read the
			// outcome from the job itself.
			job.schedule(delay);
		}
		else {
			// Without scheduling, the delay is ignored and the current thread blocks until the job
			// ends.
			try {
				return runAndWait(job);
			}
			catch (final InterruptedException e) {
				// If the waiting thread is interrupted, whatever result the job has is returned;
				// that is null when the job has not finished.
				return job.getResult();
			}
		}

		return null;
	}

	public static IStatus runAndWait(final Job job) throws InterruptedException {
		// Scheduling must come before join, since joining a job that was never scheduled returns
		// at once. The result is read only after the join.
		job.schedule();
		job.join();

		return job.getResult();
	}

	public static Job createJob(final IUndoableOperation operation) {
		// With no target, belongsToTarget can still match this job through the UmlLabPlugin
		// family.
		return createJob(operation, null, null);
	}

	public static Job createJob(final Plugin plugin,
	                            final IUndoableOperation operation) {
		return createJob(plugin, operation, null, null);
	}

	public static Job createJob(final IUndoableOperation operation,
	                            final Logger2 context,
	                            final Object target) {
		return createJob(UmlLabPlugin.getInstance(), operation, context, target);
	}

	public static Job createJob(final Plugin plugin,
	                            final IUndoableOperation operation,
	                            final Logger2 context,
	                            final Object target) {
		// If getSchedulingRule throws, the CoreException is logged, not rethrown, and a job that
		// reports its status is returned.
		Job job = null;
		try {
			// For example, a ModelOperation whose getSchedulingRule returns a resource rule gets a
			// WorkspaceOperationJob holding that rule. A plain IUndoableOperation gets null and a
			// BackgroundOperationJob.
			final ISchedulingRule rule = getSchedulingRule(operation);

			if (rule != null) {
				final WorkspaceJob workspaceJob = new WorkspaceOperationJob(plugin, operation, context, target);
				// The rule is set while the job is still unscheduled; createJob never schedules,
				// leaving that to runJob or the caller.
				workspaceJob.setRule(rule);

				job = workspaceJob;
			}
			else {
				job = new BackgroundOperationJob(plugin, operation, context, target);
			}
		}
		catch (final CoreException e) {
			StatusLogger.getInstance().logUnexpected(e);
			final IStatus status = e.getStatus();
			// The fallback job simply returns the captured status when run, so callers of runJob
			// still receive the failure as the job result.
			job = new Job(operation.getLabel()) {
				@Override
				protected IStatus run(final IProgressMonitor monitor) {
					return status;
				}
			};
		}

		return job;
	}

	static ISchedulingRule getSchedulingRule(final IUndoableOperation operation) throws CoreException {
		// When this is called from inside a running operation job for the same operation, that
		// job's rule is reused instead of asking the operation again.
		final Job job = Job.getJobManager().currentJob();

		if ((job != null) && (job instanceof ScheduledOperation)) {
			final ScheduledOperation scheduled = (ScheduledOperation) job;

			// This is an identity check, so a different operation running in the current job falls
			// through to the operation's own rule.
			if (scheduled.getOperation() == operation) {
				return scheduled.getRule();
			}
		}

		// Outside the reuse case above, only ModelOperations can supply a rule; any other
		// operation yields null and so a BackgroundOperationJob.
		return (operation instanceof ModelOperation) ? ((ModelOperation<?>) operation).getSchedulingRule() : null;
	}

	public static Command createCommand(final ModelOperation<?> operation) {
		// Wraps the operation as an EMF Command through OperationCommand.
		return new OperationCommand(operation);
	}

}
