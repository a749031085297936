package com.velmetia.obf.umlapi;

import com.velmetia.umllab.operation.UmlCommand;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * A {@link UmlCommand} that runs model change code.
 */
public class ModelUpdateCommand extends UmlCommand<ModelUpdateCommand.CommandRequest> {

	/**
	 * Builds a ModelUpdateCommand from a request.
	 */
	public static class CommandFactory extends UmlCommand.UmlCommandFactory<ModelUpdateCommand, ModelUpdateCommand.CommandRequest> {
		@Override
		public ModelUpdateCommand create(CommandRequest arg) {
			return new ModelUpdateCommand(arg);
		}
	}

	/**
	 * The command request.
	 */
	public static class CommandRequest extends UmlCommand.UmlCommandArguments {

		/** The scheduling rule. */
		private final ISchedulingRule schedulingRule;

		/** The runnable to be executed. */
		private final Runnable runnable;

		/** The mode of execution. */
		private final UmlCommand.AccessMode mode;

		/** Constructor. */
		public CommandRequest(Runnable runnable, ISchedulingRule schedulingRule, UmlCommand.AccessMode mode) {
			// None of the arguments is checked. A null runnable fails only when the command
			// executes.
			this.runnable = runnable;
			this.schedulingRule = schedulingRule;
			this.mode = mode;
		}

		/** Constructor. */
		public CommandRequest(Runnable runnable) {
			// No scheduling rule and the default mode, WRITE. UMLLabAPIImpl.execute never uses this
			// form; it always passes READ or WRITE.
			this(runnable, null, UmlCommand.AccessMode.WRITE);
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
		this.getData().runnable.run();
		return Status.OK_STATUS;
	}

	/** {@inheritDoc} */
	@Override
	protected UmlCommand.AccessMode defaultAccessMode() {
		return this.getData().mode;
	}

	/** {@inheritDoc} */
	@Override
	public ISchedulingRule getSchedulingRule() throws CoreException {
		// May be null when the request was built without a rule.
		return this.getData().schedulingRule;
	}
}
