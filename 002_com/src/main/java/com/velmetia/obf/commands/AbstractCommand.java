package com.velmetia.obf.commands;

import com.velmetia.logging.StatusLog;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.umllab.operation.UmlCommand;

import org.eclipse.core.runtime.IStatus;

/**
 * A command of the reverse engineering on the core's command layer. Its kind decides how it
 * accesses the models; what it reports goes to its error reporter and, while it runs, to the
 * status log of its execution.
 */
public abstract class AbstractCommand<P extends AbstractCommand.CommandParams> extends UmlCommand<P> {

	/**
	 * The parameters of a command; the operation executor finds the command's factory by their
	 * class.
	 */
	public abstract static class CommandParams extends UmlCommand.UmlCommandArguments {
	}

	/**
	 * Creates the command for its parameters.
	 */
	public abstract static class CommandParamsBase<O extends AbstractCommand<P>, P extends CommandParams>
			extends UmlCommand.UmlCommandFactory<O, P> {
	}

	/**
	 * How a command accesses the models: a default command reads them, a restore writes them, a
	 * background command accesses none, and a model change (the round trip) runs outside a
	 * transaction: it changes the model in transactions of its own, from jobs that it waits for,
	 * each of them an operation of the history that a cancelled run undoes.
	 */
	public enum CommandKind {
		DEFAULT(AccessMode.READ), MODEL_CHANGE(AccessMode.NONE), RESTORE(AccessMode.WRITE), BACKGROUND(AccessMode.NONE);

		private final AccessMode accessMode;

		private CommandKind(AccessMode accessMode) {
			this.accessMode = accessMode;
		}

		public AccessMode getAccessMode() {
			return this.accessMode;
		}
	}

	private ErrorReporter errorReporter;

	protected AbstractCommand(String label, P params) {
		super(label, params);
	}

	public P getParams() {
		return getData();
	}

	protected CommandKind getKind() {
		return CommandKind.DEFAULT;
	}

	@Override
	protected AccessMode defaultAccessMode() {
		return getKind().getAccessMode();
	}

	/**
	 * Hands what the command reports to the given reporter instead of its own.
	 */
	public void setErrorReporter(ErrorReporter errorReporter) {
		this.errorReporter = errorReporter;
	}

	/**
	 * A collecting reporter whose messages also go to the status log of the running execution.
	 */
	public ErrorReporter getErrorReporter() {
		if (this.errorReporter == null) {
			this.errorReporter = new ErrorReporter(new ErrorReporter.Configuration(), null, true) {
				@Override
				public void add(IStatus status) {
					super.add(status);
					StatusLog log = getContext();
					if (status != null && log != null) {
						log.log(status);
					}
				}
			};
		}
		return this.errorReporter;
	}
}
