package com.velmetia.obf.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.ToolbarLayout;

/**
 * Content pane of a classifier's attribute or operation compartment: its rows one below the other,
 * left aligned and as wide as the compartment.
 */
public class ListCompartmentFigure extends Figure {

	public ListCompartmentFigure() {
		ToolbarLayout layout = new ToolbarLayout();
		layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
		layout.setStretchMinorAxis(true);
		setLayoutManager(layout);
	}
}
