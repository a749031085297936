package com.velmetia.obf.classfigures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;

/**
 * Content pane of a classifier's nested classifiers compartment: the nested classifier nodes one
 * below the other, each at its own preferred width, with a gap between them.
 */
public class NestedClassifiersCompartmentFigure extends Figure {

	public NestedClassifiersCompartmentFigure() {
		ToolbarLayout layout = new ToolbarLayout();
		layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
		layout.setStretchMinorAxis(false);
		layout.setSpacing(5);
		setLayoutManager(layout);
		setBorder(new MarginBorder(3));
	}
}
