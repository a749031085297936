/*
 * Draws a directed containment edge as a polyline with a filled decoration placed near its target
 * end, and deletes it through a containment delete command built on its Generalization2 model. The
 * connection and the decoration are created together, and the decoration is kept in a field so
 * that the locator can read its radius.
 */
package com.velmetia.obf.editparts;

import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;

import com.velmetia.diagrams.Generalization2;
import com.velmetia.obf.delete.DeleteContainmentCommand;
import com.velmetia.obf.decorations.InterfaceSymbolFigure;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.editparts.BaseConnectionEditPart;

public class ContainmentConnectionEditPart extends BaseConnectionEditPart {
	private PolylineConnection connection;
	private InterfaceSymbolFigure containmentDecoration;

	protected PolylineConnection createConnectionFigure() {
		containmentDecoration = new InterfaceSymbolFigure();
		containmentDecoration.setFill(true);
		connection = new PolylineConnection();
		// The alignment is the target end, but getLocation below computes the point itself.
		connection.add(containmentDecoration, new ConnectionLocator(connection, ConnectionLocator.TARGET) {
			// Centers the decoration one radius back from the last point along the final segment.
			protected Point getLocation(PointList list) {
				Point lastPoint = list.getLastPoint();
				// Draw2d's getDifference gives previous minus last, so the vector points back
				// along the final segment. Example: last point (100,50), previous point (100,10)
				// and radius 5 give difference (0,-40), length 40 and scale 0.125, so the
				// decoration is centred at (100,45).
				Dimension difference = list.getPoint(list.size() - 2).getDifference(lastPoint);
				double length = Math.sqrt(Math.pow(difference.preciseHeight(), 2.0)
						+ Math.pow(difference.preciseWidth(), 2.0));
				double scale = ContainmentConnectionEditPart.this.containmentDecoration.getRadius() / length;
				double dx = difference.width * scale;
				double dy = difference.height * scale;
				return new Point(lastPoint.x + dx, lastPoint.y + dy);
			}
		});
		return connection;
	}

	public boolean isDirected() {
		return true;
	}

	public Object getConnectionType() {
		return ContainmentConnectionEditPart.class;
	}

	public Command createDeleteCommand(GroupRequest request) {
		return new DeleteContainmentCommand(DiagramUtils.getEditorOf(this),
				(Generalization2) getModel());
	}
}
