package com.velmetia.obf.umlapi;

import com.velmetia.obf.commands.RequestCommand;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * A {@link RequestCommand} that runs model change code.
 */
public class ModelUpdateCommand extends RequestCommand<ModelUpdateCommand.CommandRequest> {

	/**
	 * Builds a ModelUpdateCommand from a request.
	 */
	public static class CommandFactory extends RequestCommand.Factory<ModelUpdateCommand, ModelUpdateCommand.CommandRequest> {
		@Override
		public ModelUpdateCommand create(CommandRequest arg) {
			return new ModelUpdateCommand(arg);
		}
	}

	/**
	 * The command request.
	 */
	public static class CommandRequest extends RequestCommand.Request {

		/** The scheduling rule. */
		private final ISchedulingRule schedulingRule;

		/** The runnable to be executed. */
		private final Runnable runnable;

		/** The mode of execution. */
		private final RequestCommand.Mode mode;

		/** Constructor. */
		public CommandRequest(Runnable runnable, ISchedulingRule schedulingRule, RequestCommand.Mode mode) {
			// None of the arguments is checked. A null runnable fails only when the command
			// executes.
			this.runnable = runnable;
			this.schedulingRule = schedulingRule;
			this.mode = mode;
		}

		/** Constructor. */
		public CommandRequest(Runnable runnable) {
			// No scheduling rule and DEFAULT mode. UMLLabAPIImpl.execute never uses this form; it
			// always passes SHARED or EXCLUSIVE.
			this(runnable, null, RequestCommand.Mode.DEFAULT);
		}
	}

	/** Constructor. Made protected to be used by {@link CommandFactory}. */
	protected ModelUpdateCommand(CommandRequest commandRequest) {
		super("Updating UML2 Model", commandRequest);
	}

	/** {@inheritDoc} */
	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable adaptable) throws ExecutionException, CoreException {
		// Runs the runnable where doExecute is called. Any exception it throws propagates, and OK
		// is returned only when it completes.
		this.getRequest().runnable.run();
		return Status.OK_STATUS;
	}

	/** {@inheritDoc} */
	@Override
	protected RequestCommand.Mode getMode() {
		return this.getRequest().mode;
	}

	/** {@inheritDoc} */
	@Override
	public ISchedulingRule getSchedulingRule() throws CoreException {
		// May be null when the request was built without a rule.
		return this.getRequest().schedulingRule;
	}
}
