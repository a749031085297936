package com.velmetia.comments;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.obf.editparts.ConnectionRoutingHelper;
import com.velmetia.obf.stereotypeui.LabelTextSource;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * The edit part which controls the line which is used to tie comment
 * notes to UML elements.
 */
public class CommentConnectionEditPart extends AbstractDiagramConnectionEditPart implements LabelTextSource {

	// Dash pattern used to draw the connection line
	private static final float[] dashPattern = new float[] { 5, 5 };

	@Override
	protected PolylineConnection createConnectionFigure() {
		// Light gray line; the dash pattern and routing offset come from the routing helper below.
		PolylineConnection connection = new PolylineConnection();
		connection.setForegroundColor(ColorConstants.lightGray);
		return connection;				
	}
	
	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		// This connection has no layout role, even if the superclass installed one.
		removeEditPolicy(EditPolicy.LAYOUT_ROLE);
	}
	
	
	/**
	 * Routing helper that draws the connection dashed and uses a fixed routing offset.
	 */
	@Override
	protected ConnectionRoutingHelper createRoutingHelper() {
		return new ConnectionRoutingHelper() {

			@Override
			protected float[] getDashPattern(
					AbstractConnectionEditPart cep,
					PolylineConnection pc,
					VisualStyle style) {
				// Every call returns the same shared array, so callers must not modify it.
				return dashPattern;
			}

			@Override
			protected int getRoutingOffset(VisualStyle style) {
				// Fixed offset of 6, whatever the style says.
				return 6;
			}						
		};
	}

	/**
	 * Part of LabelTextSource
	 */
	@Override
	public String getLabelText() {
		return "Comment Connection";
	}
}
