package com.velmetia.umllab.operation;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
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

import com.velmetia.logging.StatusLog;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.operation.OperationExecutor.OperationException;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.emf.util.BundleJob.BundleWorkspaceJob;

/**
 * This class contains a set of static methods to make the creation and scheduling of
 * <code>Jobs</code> easier. In particular it converts an <tt>Operation</tt> to a <code>Job</code>
 * belonging to a <tt>Plugin</tt>.
 */
public class OperationJobs {
    /**
     * Interface to signify which jobs this class will be using and capable of handling.
     * 
     */
    private interface SchedulableJob {
        /**
         * Both job classes implement this so runOperation, matchesFamily and cancelOperation treat
         * plain and workspace jobs alike. getRule is satisfied by the getRule both classes inherit
         * from Job, so neither declares it.
         */
        IUndoableOperation getOperation();

        ISchedulingRule getRule();

        Object getFamily();

        StatusLog getEditingDomain();
    }

    /**
     * An implementation of a <code>Plugin</code> based <tt>Job</tt>.
     * 
     */
    private final static class PlainOperationJob extends BundleJob implements SchedulableJob {
        /**
         * The family is compared by identity in matchesFamily. A null family means the job only
         * matches belongsTo(null) or UmlLabPlugin.class.
         */
        private final Object family;
        private final StatusLog editingDomain;
        private final IUndoableOperation operation;

        /**
         * Constructor.
         * 
         * @param plugin The plugin that the job originated from
         * @param operation The <tt>Operation</tt> that the job will be performing
         * @param editingDomain The editing domain
         * @param family The operation family
         */
        PlainOperationJob(Plugin plugin, IUndoableOperation operation, StatusLog editingDomain, Object family) {
            // The job name is taken from the operation's label, so the operation must not be null
            // here.
            super(plugin, operation.getLabel());
            this.operation = operation;
            this.family = family;
            this.editingDomain = editingDomain;
        }

        public IUndoableOperation getOperation() {
            return operation;
        }

        public Object getFamily() {
            return family;
        }

        public StatusLog getEditingDomain() {
            return editingDomain;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected IStatus run(final IProgressMonitor monitor) {
            try {
                // An OperationException becomes the job's result status instead of escaping from
                // run.
                return runOperation(this, monitor);
            } catch (OperationException exception) {
                return exception.getStatus();
            }
        }

        /**
         * Notifies a {@link Refreshable} operation when the job is canceled.
         */
        @Override
        protected void canceling() {
            // super.canceling() runs first. A Refreshable operation then has execute() called on
            // it, see cancelOperation.
            super.canceling();
            cancelOperation(this);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean belongsTo(final Object family) {
            // The superclass check is only reached when neither the job's family nor
            // UmlLabPlugin.class matches.
            return matchesFamily(this, family) || super.belongsTo(family);
        }
    }

    /**
     * An implementation for workspace based jobs
     * 
     */
    private final static class WorkspaceOperationJob extends BundleWorkspaceJob implements SchedulableJob {
        private final Object family;
        private final StatusLog editingDomain;
        private final IUndoableOperation operation;

        /**
         * Constructor.
         * 
         * @param plugin The plugin the job originated from
         * @param operation The <tt>Operation</tt> that will be performing
         * @param editingDomain the editing domain
         * @param family The operation family
         */
        WorkspaceOperationJob(Plugin plugin, IUndoableOperation operation, StatusLog editingDomain, Object family) {
            super(plugin, operation.getLabel());
            this.operation = operation;
            this.family = family;
            this.editingDomain = editingDomain;
        }

        public IUndoableOperation getOperation() {
            return operation;
        }

        public Object getFamily() {
            return family;
        }

        public StatusLog getEditingDomain() {
            return editingDomain;
        }

        @Override
        public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
            // Unlike PlainOperationJob.run, no OperationException is caught here, so it leaves
            // runInWorkspace unchanged.
            return runOperation(this, monitor);
        }

        /**
         * Notifies a {@link Refreshable} operation when the job is canceled.
         */
        @Override
        protected void canceling() {
            super.canceling();
            cancelOperation(this);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean belongsTo(final Object family) {
            // Same family rule as PlainOperationJob.belongsTo.
            return matchesFamily(this, family) || super.belongsTo(family);
        }
    }

    /**
     * Run the operation of the specified job.
     * <p>
     * A {@link UmlCommand} is run by the {@link OperationExecutor} with the job's editing domain;
     * any other operation is executed on the operation history, and an execution failure is
     * rethrown as an {@link OperationException} carrying an error status.
     * 
     * @param schedulable A job wrapper for the operation
     * @param monitor The progress monitor
     * @return The status of the operation
     */

    static IStatus runOperation(final SchedulableJob schedulable, final IProgressMonitor monitor)
            throws OperationException {
        // The editing domain is null for jobs built by createJob or createPluginJob, and it is
        // passed on either way.
        final IUndoableOperation operation = schedulable.getOperation();
        if (operation instanceof UmlCommand<?>) {
            @SuppressWarnings("rawtypes")
            final UmlCommand<?> umlCommand = (UmlCommand) operation;
            return OperationExecutor.getInstance().runOperation(umlCommand, monitor, schedulable.getEditingDomain());
        } else {
            IOperationHistory operationHistory = OperationExecutor.getInstance().getOperationHistory();
            try {
                // Other operations go through the shared operation history, so a successful run is
                // recorded there for undo.
                return operationHistory.execute(operation, monitor, OperationExecutor.adapt(schedulable
                        .getEditingDomain()));
            } catch (ExecutionException exception) {
                String message = exception.getMessage();
                // The status keeps the underlying cause when there is one, otherwise the
                // ExecutionException itself. The message always comes from the ExecutionException.
                throw new OperationException(new Status(IStatus.ERROR, "com.velmetia.umllab", message, exception
                        .getCause() == null ? exception : exception.getCause()));
            }
        }
    }

    /**
     * Whether the specified <code>family</code> is the family of the job or the
     * {@link UmlLabPlugin} class.
     * 
     * @param job The job to test
     * @param family The family object to test
     * @return whether the family is matched
     */
    static boolean matchesFamily(final SchedulableJob job, final Object family) {
        // Identity comparison: equal but distinct family objects do not match, and a job with a
        // null family matches belongsTo(null). UmlLabPlugin.class matches every job created by
        // this class.
        Object jobFamily = job.getFamily();
		return jobFamily == family
                || UmlLabPlugin.class == family;
    }

    /**
     * On cancel only Refreshable operations are notified, by calling execute() on them. Other
     * operation types are left alone.
     */
    static void cancelOperation(final SchedulableJob job) {
        if (job.getOperation() instanceof Refreshable) {
            @SuppressWarnings("unchecked")
            final Refreshable refreshable = (Refreshable) job.getOperation();
            refreshable.execute();
        }
    }

    /**
     * Schedule the specified operation with {@link UmlLabPlugin} as a system job in the
     * background.
     * 
     * @param operation The operation to schedule
     * @see #scheduleOperation(Plugin, IUndoableOperation)
     */
    public static void scheduleDefaultOperation(final IUndoableOperation operation) {
        scheduleOperation(UmlLabPlugin.getInstance(), operation);
    }

    /**
     * Create a job for the specified <code>operation</code> from the specified
     * <code>plugin</code>, and schedule it as a system job in the background without delay.
     * <p>
     * The job will have the same name as the operation's label.
     * 
     * @param plugin The plugin
     * @param operation The operation to be performing
     */
    public static void scheduleOperation(final Plugin plugin, final IUndoableOperation operation) {
        // The job is created unscheduled with null domain and family, then scheduled as a
        // background system job with no delay.
        Job pluginJob = createPluginJob(plugin, operation);
        if (pluginJob == null) {
            return;
        }
        scheduleJob(pluginJob, true);
    }

    /**
     * Schedule a background system job for the specified <code>descriptor</code> request,
     * initialized with the specified <code>instance</code> plugin.
     * 
     * @param instance The plugin to which the request belongs
     * @param descriptor The request descriptor to be executed
     * 
     * @see #scheduleOperation(Plugin, IUndoableOperation)
     */
    public static void scheduleRequest(final Plugin instance, final UmlCommandArguments descriptor) {
    	// The executor turns the descriptor into its operation before a job can be built for it.
    	IUndoableOperation operation =
				OperationExecutor.getInstance().createOperation(descriptor);
    	Job pluginJob = createPluginJob(instance, operation);
        if (pluginJob == null) {
            return;
        }
        boolean user = false;
        boolean schedule = true;
		// Equivalent to scheduleJob(pluginJob, true): a system job in the background with no
		// delay.
		configureAndRunJob(pluginJob, user, schedule, 0L);
    }

    /**
     * Run the specified <code>job</code> as a system job, either in the background or
     * synchronously.
     * 
     * @param background <code>true</code> to schedule the job in the background;
     *        <code>false</code> to run it synchronously
     * @see #scheduleJobWithDelay(Job, boolean, long)
     */
    public static IStatus scheduleJob(final Job job, final boolean background) {
        return scheduleJobWithDelay(job, background, 0L);
    }

    /**
     * Run the specified <code>job</code> as a system job, either in the background after the
     * <code>delay</code> interval in milliseconds or synchronously.
     * 
     * @param job The job to schedule
     * @param background <code>true</code> to schedule the job in the background;
     *        <code>false</code> to run it synchronously
     * @param delay The number of milliseconds to wait prior to running a background job
     * @return The job result, or <code>null</code> if it was scheduled in the background
     * 
     * @see #configureAndRunJob(Job, boolean, boolean, long)
     */
    public static IStatus scheduleJobWithDelay(final Job job, final boolean background, final long delay) {
		// Jobs scheduled through this path are always system jobs; user jobs need
		// configureAndRunJob.
		return configureAndRunJob(job, false, background, delay);
    }

    /**
     * Schedule a background user job for the specified operation <code>descriptor</code> request,
     * initialized with the specified <code>instance</code> plugin.
     * 
     * @param instance The plugin to which the request belongs
     * @param descriptor The request descriptor to be executed
     * 
     * @see #scheduleRequest(Plugin, UmlCommandArguments)
     */
    public static void scheduleUserRequest(final Plugin instance, final UmlCommandArguments descriptor) {
    	IUndoableOperation operation = OperationExecutor
			.getInstance().createOperation(descriptor);
		Job pluginJob = createPluginJob(instance, operation);
		if (pluginJob == null) {
			return;
		}
		boolean user = true;
		boolean schedule = true;
		// The only difference from scheduleRequest is user = true.
		configureAndRunJob(pluginJob, user, schedule, 0L);
    }

    /**
     * Configure and run the specified <code>job</code>, initialized with the specified properties.
     * If the <code>background</code> flag is <b>false</b>, the job is run synchronously and it's
     * result is returned; otherwise, it is scheduled to run with the specified delay and
     * <code>null</code> is returned.
     * 
     * @param job The job to run
     * @param user Whether the job is a user job
     * @param background Whether the job should be run in the background
     * @param delay The delay interval (millis) on which to run the background job
     * 
     * @return The result of the job, if synchronously run; or <code>null</code> if scheduled to run
     *         in the background
     */
    public static IStatus configureAndRunJob(final Job job, final boolean user, final boolean background,
            final long delay) {
        // The user flag is set before schedule(), because Job only accepts it while the job is not
        // yet scheduled.
        job.setUser(user);
        if (background) {
            // Run the job asynchronously
            job.schedule(delay);
            // Background callers always get null, never the job's result.
            return null;
        }
        // If the wait is interrupted, the job keeps running and job.getResult() is null unless it
        // has already finished.
        try {
            // run the job synchronously
            return runJobAndWait(job);
        } catch (InterruptedException exception) {
            // interrupted while waiting: return whatever result the job has so far
            return job.getResult();
        }
    }

    /**
     * Schedules the {@link Job job} and waits for it to finish.
     * 
     * @param job The job to run
     * @return The job's result status
     * @throws InterruptedException If the thread is interrupted while waiting for the job to
     *         complete
     */
    public static IStatus runJobAndWait(final Job job) throws InterruptedException {
        // schedule() must come before join(), since joining a job that was never scheduled returns
        // at once with no result.
        job.schedule();
        job.join();

        return job.getResult();
    }

    /**
     * Create a job for the specified <code>operation</code> belonging to {@link UmlLabPlugin}.
     * <p>
     * The returned job is not scheduled. The job's {@link Job#getName() name} is initialized to
     * that of the operation.
     * 
     * @param operation The operation
     * @see #createDomainJob(IUndoableOperation, StatusLog, Object)
     */
    public static Job createJob(final IUndoableOperation operation) {
        // With null domain and family, the job only matches belongsTo(null) or UmlLabPlugin.class
        // in matchesFamily.
        final StatusLog domain = null;
        final Object family = null;
        return createDomainJob(operation, domain, family);
    }

    /**
     * Create a job for the specified <code>operation</code> initialized by the specified
     * <code>plugin</code>.
     * <p>
     * The returned job is not scheduled. The job's {@link Job#getName() name} is initialized to
     * that of the operation.
     * 
     * @param plugin The plugin
     * @param operation The operation to run
     * @see #createOperationJob(Plugin, IUndoableOperation, StatusLog, Object)
     */
    public static Job createPluginJob(final Plugin plugin, final IUndoableOperation operation) {
        // Same null domain and family as createJob, but the job is owned by the given plugin.
        final StatusLog domain = null;
        final Object family = null;
        return createOperationJob(plugin, operation, domain, family);
    }

    /**
     * Create a job for the specified <code>operation</code> belonging to {@link UmlLabPlugin}
     * and using the specified <code>domain</code> and <code>family</code>.
     * <p>
     * The returned job is not scheduled. The job's {@link Job#getName() name} is initialized to
     * that of the operation.
     * 
     * @param operation The operation to run
     * @param domain The editing domain to initialize the job's operation
     * @param family The job's family object
     * @see #createOperationJob(Plugin, IUndoableOperation, StatusLog, Object)
     */
    public static Job createDomainJob(final IUndoableOperation operation, final StatusLog domain, final Object family) {
        return createOperationJob(UmlLabPlugin.getInstance(), operation, domain, family);
    }

    /**
     * Create a job for the specified <code>operation</code> and using the specified
     * <code>domain</code> and <code>family</code>.
     * <p>
     * If the operation has a scheduling rule, a workspace job with that rule is created;
     * otherwise a plain job. The returned job is not scheduled. The job's
     * {@link Job#getName() name} is initialized to that of the operation.
     * 
     * @param plugin The plugin the job belongs to
     * @param operation The operation to run
     * @param domain The editing domain to initialize the job's operation
     * @param family The job's family object
     * 
     * @return The constructed job, or <code>null</code> if the scheduling rule could not be
     *         determined
     */
    public static Job createOperationJob(final Plugin plugin, final IUndoableOperation operation,
            final StatusLog domain, final Object family) {
        Job job = null;
        try {
            // A rule yields a workspace job that runs under that rule. Without one, the job is a
            // PlainOperationJob with no rule.
            final ISchedulingRule rule = findSchedulingRule(operation);
            if (rule != null) {
                final WorkspaceJob workspaceJob = new WorkspaceOperationJob(plugin, operation, domain, family);
                workspaceJob.setRule(rule);
                job = workspaceJob;
            } else {
                job = new PlainOperationJob(plugin, operation, domain, family);
            }
        } catch (CoreException exception) {
            // On CoreException the failure is logged and null is returned, so the caller gets no
            // job.
            UmlLabLogger.getInstance().logUnexpected(exception);
        }
        return job;
    }

    /**
     * Reuses the rule of the current job if it runs the same operation; otherwise asks a
     * {@link UmlCommand} for its rule.
     */
    static ISchedulingRule findSchedulingRule(IUndoableOperation operation) throws CoreException {
        // When this is called inside a SchedulableJob running this same operation, that job's rule
        // is reused instead of asking the command again.
        Job job = Job.getJobManager().currentJob();
        if (job != null && job instanceof SchedulableJob) {
            SchedulableJob schedulable = (SchedulableJob) job;
            if (schedulable.getOperation() == operation) {
                return schedulable.getRule();
            }
        }
        // Operations that are not UmlCommands get no rule and therefore become a
        // PlainOperationJob.
        return operation instanceof UmlCommand ? ((UmlCommand<?>) operation)
                .getSchedulingRule() : null;
    }


    public static Command createCommand(UmlCommand<?> operation) {
        return new OperationCommand(operation);
    }
}
