/*
 * Shows a data type node whose figure is labelled "primitive" when the UML element is a
 * PrimitiveType and "data type" otherwise, and adds a connection palette policy on top of the
 * classifier policies.
 */
package com.velmetia.obf.editparts;

import org.eclipse.uml2.uml.PrimitiveType;

import com.velmetia.diagrams.classdiagram.figures.DataTypeFigure;
import com.velmetia.obf.figures.BaseNodeFigure;
import com.velmetia.diagrams.editpolicies.ConnectionPaletteEditPolicy;

public class DataTypeEditPart extends ClassifierEditPart {
	@Override
	protected BaseNodeFigure createMainFigure() {
		if (getModelElement() instanceof PrimitiveType) {
			return new DataTypeFigure(this, "primitive");
		}
		return new DataTypeFigure(this, "data type");
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		installEditPolicy("tentacleRole", new ConnectionPaletteEditPolicy());
	}
}
