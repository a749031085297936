/*
 * Draws a directed, routable connection with a hollow white arrowhead. The line turns dashed when
 * the model's substitutable flag is set, and the dash lengths follow the viewer's zoom. activate
 * registers a listener with the viewer's ZoomManager that reapplies the styles on each zoom
 * change, and deactivate removes it. Both look the ZoomManager up as a viewer property keyed by
 * the ZoomManager class name, so that property must be set while the part is active.
 */
package com.velmetia.obf.editparts;


import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.editparts.BaseConnectionEditPart;
import com.velmetia.commands.delete.DeleteUmlElementCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagram.ui.LineConnectionStyler;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.Dependency;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.gef.commands.Command;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.ZoomListener;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.Element;

public class GeneralizationEditPart extends BaseConnectionEditPart {
	private PolygonDecoration arrowDecoration;
	/**
	 * Created on the first activation and then kept. Later activate and deactivate cycles add and
	 * remove this same instance.
	 */
	private ZoomListener zoomListener;

	protected PolylineConnection createConnectionFigure() {
		PolylineConnection connection = new PolylineConnection();

		this.arrowDecoration = new PolygonDecoration();
		this.arrowDecoration.setBackgroundColor(ColorConstants.white);
		this.arrowDecoration.setScale(14, 6);
		connection.setTargetDecoration(this.arrowDecoration);

		return connection;
	}

	public boolean isDirected() {
		return true;
	}

	public Object getEditPartClass() {
		return GeneralizationEditPart.class;
	}

	@Override
	public void activate() {
		ZoomManager zm = (ZoomManager) getViewer().getProperty(
				ZoomManager.class.toString());
		if (this.zoomListener == null) {
			this.zoomListener = new ZoomListener() {
				public void zoomChanged(double zoom) {
					// Reapplying all styles to the polyline makes lineDashPattern read the new
					// zoom and rescale the dashes.
					styleUpdater.applyStyles(
							GeneralizationEditPart.this,
							GeneralizationEditPart.this
									.getPolylineFigure());
				}
			};
		}
		zm.addZoomListener(this.zoomListener);
		super.activate();
	}

	protected LineConnectionStyler createStyleUpdater() {
		return new LineConnectionStyler() {
			protected int resolveLineStyle(VisualStyle context) {
				// Substitutable lines get style code 6, the code DashedConnectionEditPart uses for
				// its dashes. All others get 1.
				return GeneralizationEditPart.this
						.getGeneralizationModel().isSubstitutable() ? 6 : 1;
			}

			@Override
			protected float[] lineDashPattern(
					GraphicalEditPart connectionPart,
					IFigure connection,
					VisualStyle decorationContext) {
				if (GeneralizationEditPart.this
						.getGeneralizationModel().isSubstitutable()) {
					float zoom = (float) ((ZoomManager) GeneralizationEditPart.this
							.getViewer().getProperty(
									ZoomManager.class.toString()))
							.getZoom();
					// Dash and gap are scaled by the current zoom. At zoom 1.5 the pattern is 15
					// and 9; at 0.5 it is 5 and 3.
					return new float[] { 10.0F * zoom, 6.0F * zoom };
				}
				// A non-substitutable line gets no dash pattern from here.
				return null;
			}
		};
	}

	@Override
	public void deactivate() {
		((ZoomManager) getViewer().getProperty(
				ZoomManager.class.toString()))
				.removeZoomListener(this.zoomListener);
		super.deactivate();
	}

	public Dependency getGeneralizationModel() {
		return (Dependency) getModel();
	}

	public Command createDeleteCommand(GroupRequest request) {
		Element element = getUmlElement();
		if (element == null) {
			return null;
		}
		return new DeleteUmlElementCommand(DiagramUtils.getEditorOf(this), element, Messages.GeneralizationEditPart_0);
	}

	@Override
	public boolean isRoutable() {
		return true;
	}
}
