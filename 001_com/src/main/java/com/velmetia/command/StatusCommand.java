package com.velmetia.command;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.gef.commands.Command;

import com.velmetia.umllab.operation.UmlCommand;

/**
 * A specific type of {@link Command} which will hold the outcome of a
 * {@link #execute()} in a {@link #status}.
 */
public abstract class StatusCommand extends Command {

	/**
	 * Stays null until a subclass calls setStatus; nothing in this class sets it.
	 */
	private IStatus status;

	public StatusCommand() {
		super();
	}

	public StatusCommand(String label) {
		super(label);
	}

	public IStatus getStatus() {
		return status;
	}

	protected void setStatus(IStatus status) {
		this.status = status;
	}

	/**
	 * Subclasses may override this to report another operation category; the default is DEFAULT.
	 */
	public UmlCommand.AccessMode getCategory() {
		return UmlCommand.AccessMode.WRITE;
	}
}
