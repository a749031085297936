/*
 * Draws a link as a routable polyline with a crossed-circle decoration at its target end, pulled
 * back along the last segment so the circle's edge, not its centre, meets the end point. Deleting
 * the part wraps its model link in a delete-link command.
 */
package com.velmetia.classifier.editparts;

import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;

import com.velmetia.diagrams.DiagramLink;
import com.velmetia.obf.commands.DeleteLinkCommand;
import com.velmetia.classdiagram.decoration.CrossedCircleFigure;

public class RelationshipConnectionEditPart extends com.velmetia.obf.graphical.ConnectionEditPart3 {

    private PolylineConnection connection;

    /**
     * Kept in a field so the locator can read its radius each time the connection is laid out.
     */
    private CrossedCircleFigure arrowhead;

    protected PolylineConnection createConnectionFigure() {

        arrowhead = new CrossedCircleFigure();
        arrowhead.setAntialiased(true);
        connection = new PolylineConnection();

        connection.add(arrowhead, new ConnectionLocator(connection, ConnectionLocator.TARGET) {

            // moves the decoration back along the last segment by its radius
            protected Point getLocation(PointList points) {

                Point l_p = points.getLastPoint();
                // Needs at least two points, and uses the last segment only.
                Dimension d = points.getPoint(points.size() - 2).getDifference(l_p);
                // d points from the last point back to the one before it. With last (100,0),
                // previous (0,0) and radius 5: d=(-100,0), module 100, scale 0.05, so the circle
                // sits at (95,0).
                double module = Math.sqrt(Math.pow(d.preciseHeight(), 2.0d)
                        + Math.pow(d.preciseWidth(), 2.0d));
                double scale = arrowhead.getRadius() / module;

                double x = d.width * scale;
                double y = d.height * scale;
                return new Point(l_p.x + x, l_p.y + y);
            }
        });
        return connection;
    }

    public boolean isRoutable() {
        return true;
    }

    public Object getModelType() {
        return CompartmentEditPart.class;
    }

    /**
     * The model must be a DiagramLink, or the cast throws ClassCastException.
     */
    public Command createDeleteCommand(GroupRequest deleteRequest) {
        return new DeleteLinkCommand(com.velmetia.diagram.ui.DiagramUtils.getEditorOf(this), (DiagramLink) getModel());
    }

}
