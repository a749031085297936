/*
 * Shows a model element as a single named label with in-place editing of the name. Every feature
 * lookup resolves to that label: any location or figure maps to the NAME part, and any part maps
 * back to the whole figure.
 */
package com.velmetia.classifier.editparts;

import com.velmetia.classdiagram.decoration.DefaultNamedLabelFigure;
import com.velmetia.diagrams.editpolicies.NameDirectEditPolicy;
import com.velmetia.diagrams.editpolicies.FigureModelMapper;
import com.velmetia.diagram.ui.ElementPart;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

@Deprecated
public class PlaceholderEditPart extends AbstractGraphicalEditPart implements
		FigureModelMapper {
	@Override
	protected IFigure createFigure() {
		return new DefaultNamedLabelFigure(this);
	}

	@Override
	protected void createEditPolicies() {
		// Only the direct-edit role is installed here, so this part adds no component or layout
		// policy of its own.
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new NameDirectEditPolicy());
	}

	public ElementPart findModelAt(Point location) {
		return ElementPart.NAME;
	}

	public ElementPart findModel(IFigure feature) {
		return ElementPart.NAME;
	}

	public IFigure findFigure(ElementPart feature) {
		return this.getFigure();
	}
}
