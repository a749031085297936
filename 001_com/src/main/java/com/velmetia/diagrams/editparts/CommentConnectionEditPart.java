/*
 * Draws comment connections as light grey dashed polylines. Their dash pattern and width are fixed
 * whatever the visual style says, and no layout-role policy is kept.
 */
package com.velmetia.diagrams.editparts;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.properties.LabelSource;
import com.velmetia.diagram.ui.LineConnectionStyler;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;

public class CommentConnectionEditPart extends BaseConnectionEditPart implements LabelSource {

	/**
	 * Dashes and gaps alternate at 5 units each.
	 */
	private static final float[] DASH_PATTERN = { 5, 5 };

	@Override
	protected PolylineConnection createConnectionFigure() {
		PolylineConnection connection = new PolylineConnection();
		connection.setForegroundColor(ColorConstants.lightGray);
		return connection;
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		// Removed after super installs its policies, so any layout policy from the base class is
		// dropped.
		removeEditPolicy(EditPolicy.LAYOUT_ROLE);
	}

	@Override
	protected LineConnectionStyler createStyleUpdater() {
		return new LineConnectionStyler() {
			@Override
			protected float[] lineDashPattern(GraphicalEditPart editPart, IFigure figure, VisualStyle style) {
				return DASH_PATTERN;
			}

			@Override
			protected int resolveLineWidth(VisualStyle style) {
				// A fixed width of 6 that ignores the visual style.
				return 3 * 2;
			}
		};
	}

	@Override
	public String getLabelText() {
		return "Comment Connection";
	}
}
