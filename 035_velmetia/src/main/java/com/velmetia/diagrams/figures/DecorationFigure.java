package com.velmetia.diagrams.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.gef.GraphicalEditPart;

/**
 * A small text decoration shown inside a node figure of the owner edit part.
 */
public class DecorationFigure extends Figure {

	private final GraphicalEditPart owner;
	private final Label label = new Label();

	public DecorationFigure(GraphicalEditPart owner) {
		this.owner = owner;
		setLayoutManager(new StackLayout());
		add(label);
	}

	public GraphicalEditPart getOwner() {
		return owner;
	}

	public Label getLabel() {
		return label;
	}
}
