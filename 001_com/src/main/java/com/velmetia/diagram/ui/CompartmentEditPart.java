package com.velmetia.diagram.ui;

import com.velmetia.diagrams.CompartmentKind;
import com.velmetia.obf.figures.CollapsibleFigure;

/**
 * One compartment of a container node: the collapsible figure that shows the children of one
 * CompartmentKind. Container edit parts create them in createCompartments and dispose them on
 * deactivate.
 */
public abstract class CompartmentEditPart {

	/**
	 * Which children of a compartment a toggle request shows: none, all, or only the selected ones.
	 */
	public enum DiagramNodeModel {
		HIDDEN, VISIBLE, PARTIAL
	}

	/**
	 * The kind of compartment shown.
	 */
	public abstract CompartmentKind getDiagramPart();

	public abstract CollapsibleFigure getCollapsibleFigure();

	/**
	 * Shows the compartment as selected while its container or anything inside it is selected.
	 */
	public abstract void setSelectedState(boolean selected);

	public abstract void refresh();

	public abstract void dispose();
}
