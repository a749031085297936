/*
 * Applies a Located anchor to an EdgeElement, and anchorType chooses which edge setter receives
 * it. The edge usually comes from an operation result in onCompleted, which stores it and then
 * executes; setEdge can also supply it directly. Either way, the edge must be set before execute.
 */
package com.velmetia.command;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.util.Located;
import com.velmetia.obf.bendpoint.ConnectionEnd;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;

/**
 * Sets the source or target anchor location of the edge delivered by an
 * operation result.
 */
public class SetConnectionAnchorCommand extends EditorCommand implements ResultListener{

	private final ConnectionEnd anchorType;

	private final Located anchor;
	private EdgeElement edge;

	public SetConnectionAnchorCommand(DiagramEditor editor,
			ConnectionEnd anchorType, Located anchor) {
		// The label is the source message for SOURCE and the target message for any other end.
		super(anchorType == ConnectionEnd.SOURCE ? EditorMessages.SetConnectionAnchorCommand_0
				: EditorMessages.SetConnectionAnchorCommand_1, editor);
		this.anchorType = anchorType;
		this.anchor = anchor;
	}

	@Override
	public void execute() {
		switch (anchorType) {
		case SOURCE:
			edge.setLineStyle(anchor);
			break;
		case TARGET:
			edge.setSourceStyle(anchor);
			break;
		// Any other ConnectionEnd value leaves the edge unchanged.
		default:
			break;
		}
	}

	@Override
	public void onPending(ExecutionResult<?> request) {
	}

	@Override
	public void onCompleted(ExecutionResult<?> result) {
		DiagramObject child = result.getElement();
		if (child != null) {
			if (child instanceof EdgeElement) {
				setEdge((EdgeElement) child);
				execute();
			} else {
				// An element that is not an edge is rejected with the expected and actual class
				// names, and a missing element throws NullPointerException.
				throw new IllegalArgumentException(
						String.format(
								EditorMessages.SetConnectionAnchorCommand_2,
								EdgeElement.class.getName(), child.getClass().getName()));
			}
		} else {
			throw new NullPointerException(
					String.format(
							EditorMessages.SetConnectionAnchorCommand_3, result));
		}
	}

	public void setEdge(EdgeElement edge) {
		this.edge = edge;
	}

}
