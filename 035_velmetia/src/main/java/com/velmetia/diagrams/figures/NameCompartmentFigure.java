package com.velmetia.diagrams.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.StackLayout;

/**
 * A name compartment that holds the node's name label and takes the label's size.
 */
public class NameCompartmentFigure extends Figure implements NameCompartment {

	public NameCompartmentFigure(Label nameLabel) {
		setLayoutManager(new StackLayout());
		add(nameLabel);
	}
}
