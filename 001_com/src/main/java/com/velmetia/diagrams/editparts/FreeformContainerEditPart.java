package com.velmetia.diagrams.editparts;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * Editpart for free layouted content without any edit policies.
 */
public class FreeformContainerEditPart extends AbstractGraphicalEditPart {
	
	public FreeformContainerEditPart(Object model) {
		setModel(model);
	}
	
	@Override
	protected IFigure createFigure() {
		// A FreeformLayer lets children extend it in any direction, including negative
		// coordinates.
		return new FreeformLayer();
	}
	
	@Override
	protected void createEditPolicies() {
		// Do nothing
	}
}
