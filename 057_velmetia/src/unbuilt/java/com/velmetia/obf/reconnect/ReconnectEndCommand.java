package com.velmetia.obf.reconnect;

import com.velmetia.command.EditorCommand;
import com.velmetia.obf.connections.EndKind;
import com.velmetia.diagrams.editor.DiagramEditor;

/**
 * Command to Reconnect a ModelItem with Arrow decoration.
 * 
 *
 */
public abstract class ReconnectEndCommand extends EditorCommand {

	/**
	 * Fixed at construction; it decides which of the two hooks execute calls.
	 */
	protected final EndKind end;

	/**
	 * Constructor.
	 * 
	 * @param label
	 *             Command label.
	 * @param end
	 *             kind of end to reconnect.
	 */
	public ReconnectEndCommand(String label, DiagramEditor editor, EndKind end) {
		super(label, editor);
		this.end = end;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void execute() {
		// check what type of end needs to be set
		switch (end) {
		// Execute is final, so subclasses supply only the two hooks. An end other than SOURCE or
		// TARGET runs neither hook.
		case SOURCE:
			reconnectSource();
			break;
		case TARGET:
			reconnectTarget();
			break;
		}
	}

	/**
	 * Reconnects the target of the arrow.
	 */
	protected abstract void reconnectTarget();

	/**
	 * Reconnects the Source of the arrow.
	 */
	protected abstract void reconnectSource();

	/**
	 * 
	 * @return kind of end to reconnect.
	 */
	public EndKind getEnd() {
		return end;
	}
}
