/*
 * Adds source and target diagram objects to the result-producing command and refuses execution
 * until both are set. It also carries two optional anchor commands that subclasses run on the edge
 * created for their result.
 */
package com.velmetia.editor.commands;

import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.command.SetConnectionAnchorCommand;
import com.velmetia.editor.DiagramEditor;

public abstract class ConnectionCommand<T, S> extends AbstractCommand2<T, S> {
	private DiagramObject source;
	private DiagramObject target;
	/**
	 * Both anchor commands are set from outside; executeCompanionCommands hands each one the
	 * created edge before running it.
	 */
	private SetConnectionAnchorCommand beforeCommand;
	private SetConnectionAnchorCommand afterCommand;

	public ConnectionCommand(String name, DiagramEditor editor, S typeKind) {
		super(name, editor, typeKind);
	}

	protected void executeCompanionCommands() {
		// The anchor commands run only when the result maps to a EdgeElement. The before command
		// runs ahead of the after command, and each is optional.
		EdgeElement diagramEdge = ((getElement() instanceof EdgeElement) ? (EdgeElement) getElement() : null);
		if (diagramEdge != null) {
			if (beforeCommand != null) {
				beforeCommand.setEdge(diagramEdge);
				beforeCommand.execute();
			}
			if (afterCommand != null) {
				afterCommand.setEdge(diagramEdge);
				afterCommand.execute();
			}
		}
	}

	public void setSource(DiagramObject source) {
		this.source = source;
	}

	public DiagramObject getSource() {
		return source;
	}

	public void setTarget(DiagramObject target) {
		this.target = target;
	}

	public DiagramObject getTarget() {
		return target;
	}

	@Override
	public boolean canExecute() {
		// Both ends must be set, and with either one null execute does nothing. Because of this,
		// doExecute in subclasses can call getSource and getTarget without checks.
		if (super.canExecute() && source != null && target != null) {
			return true;
		}
		return false;
	}

	public void setBeforeCommand(SetConnectionAnchorCommand beforeCommand) {
		this.beforeCommand = beforeCommand;
	}

	public void setAfterCommand(SetConnectionAnchorCommand afterCommand) {
		this.afterCommand = afterCommand;
	}
}
