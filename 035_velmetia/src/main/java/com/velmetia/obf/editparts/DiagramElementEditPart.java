package com.velmetia.obf.editparts;

import com.velmetia.diagrams.editparts.AbstractDiagramEditPart;
import com.velmetia.diagrams.editpolicies.DiagramXYLayoutEditPolicy;

import org.eclipse.draw2d.XYLayout;
import org.eclipse.gef.EditPolicy;

/**
 * The root edit part of a class diagram: the core's diagram edit part, whose free layout takes
 * the classifiers created, dropped and moved on the diagram.
 */
public class DiagramElementEditPart extends AbstractDiagramEditPart {

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		installEditPolicy(EditPolicy.LAYOUT_ROLE,
				new DiagramXYLayoutEditPolicy((XYLayout) getContentPane().getLayoutManager()));
	}
}
