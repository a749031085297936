package com.velmetia.editor.commands;

import com.velmetia.diagrams.DiagramEdge;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.command.SetConnectionAnchorCommand;
import com.velmetia.editor.DiagramEditor;

/**
 * Base for links between two diagram elements, with optional anchor commands applied to the new
 * edge.
 */
public abstract class ConnectionCommand<T, S> extends AbstractCommand2<T, S> {
	private DiagramElement source;
	private DiagramElement target;
	private SetConnectionAnchorCommand beforeCommand;
	private SetConnectionAnchorCommand afterCommand;

	public ConnectionCommand(String name, DiagramEditor editor, S typeKind) {
		super(name, editor, typeKind);
	}

	protected void executeCompanionCommands() {
		// The anchor commands run only when the result maps to a DiagramEdge. The before command
		// runs ahead of the after command, and each is optional.
		DiagramEdge diagramEdge = ((getElement() instanceof DiagramEdge) ? (DiagramEdge) getElement() : null);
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

	public void setSource(DiagramElement source) {
		this.source = source;
	}

	public DiagramElement getSource() {
		return source;
	}

	public void setTarget(DiagramElement target) {
		this.target = target;
	}

	public DiagramElement getTarget() {
		return target;
	}

	@Override
	public boolean canExecute() {
		// Both ends must be set, or execute does nothing.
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
