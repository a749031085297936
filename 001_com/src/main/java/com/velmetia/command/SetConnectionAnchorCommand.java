package com.velmetia.command;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.DiagramEdge;
import com.velmetia.diagrams.util.Location;
import com.velmetia.obf.anchors.ConnectionEnd;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;

/**
 * Sets the source or target anchor location of the edge delivered by an
 * operation result.
 */
public class SetConnectionAnchorCommand extends EditorCommand implements ResultListener{

	private final ConnectionEnd anchorType;

	private final Location anchor;
	/**
	 * Set only through setEdge or onCompleted, so execute throws NullPointerException before
	 * either has been called.
	 */
	private DiagramEdge edge;

	public SetConnectionAnchorCommand(DiagramEditor editor,
			ConnectionEnd anchorType, Location anchor) {
		super(anchorType == ConnectionEnd.SOURCE ? EditorMessages.SetConnectionAnchorCommand_0
				: EditorMessages.SetConnectionAnchorCommand_1, editor);
		this.anchorType = anchorType;
		this.anchor = anchor;
	}

	@Override
	public void execute() {
		// A null anchorType selects the target label in the constructor but throws
		// NullPointerException here.
		switch (anchorType) {
		case SOURCE:
			edge.setSourceAnchor(anchor);
			break;
		case TARGET:
			edge.setTargetAnchor(anchor);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPending(ExecutionResult<?> request) {
	}

	@Override
	public void onCompleted(ExecutionResult<?> result) {
		DiagramElement child = result.getElement();
		if (child != null) {
			if (child instanceof DiagramEdge) {
				setEdge((DiagramEdge) child);
				execute();
			} else {
				throw new IllegalArgumentException(
						String.format(
								EditorMessages.SetConnectionAnchorCommand_2,
								DiagramEdge.class.getName(), child.getClass().getName()));
			}
		} else {
			throw new NullPointerException(
					String.format(
							EditorMessages.SetConnectionAnchorCommand_3, result));
		}
	}

	public void setEdge(DiagramEdge edge) {
		this.edge = edge;
	}

}
