package com.velmetia.classifier.editparts;

import com.velmetia.classdiagram.decoration.DefaultNamedLabelFigure;
import com.velmetia.obf.policies.DirectEditPolicyBase;
import com.velmetia.obf.policies.LocatorProvider;
import com.velmetia.diagram.ui.ElementPart;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * Direct edit always targets the name, and the whole figure is the edit target whatever feature is
 * asked for.
 */
@Deprecated
public class PlaceholderEditPart extends AbstractGraphicalEditPart implements
		LocatorProvider {
	@Override
	protected IFigure createFigure() {
		return new DefaultNamedLabelFigure(this);
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new DirectEditPolicyBase());
	}

	public ElementPart locateAt(Point location) {
		return ElementPart.NAME;
	}

	public ElementPart getFeature(IFigure feature) {
		return ElementPart.NAME;
	}

	public IFigure getFeatureFigure(ElementPart feature) {
		return this.getFigure();
	}
}
