package com.velmetia.obf.parts;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * Edit part of a compartment inside a node: a figure laid out by an XYLayout that holds the
 * compartment's child elements. Its owner is the model of the node edit part above it.
 */
public abstract class CompartmentEditPart extends AbstractGraphicalEditPart {

	@Override
	protected IFigure createFigure() {
		Figure figure = new Figure();
		figure.setLayoutManager(new XYLayout());
		return figure;
	}

	@Override
	protected void createEditPolicies() {
	}

	/**
	 * @return A new list, to which subclasses append the compartment's children.
	 */
	@Override
	protected List getModelChildren() {
		return new ArrayList<>();
	}

	public Object getOwnerModel() {
		return getParent().getModel();
	}
}
