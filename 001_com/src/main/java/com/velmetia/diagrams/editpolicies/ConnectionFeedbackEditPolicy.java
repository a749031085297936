/*
 * Draws selection feedback for a connection as a copy of the host polyline. createFeedbackFigure
 * builds a wider, semi-transparent line with the host's dash, cap and style, and refreshFeedback
 * copies the host's points into feedback-layer coordinates whenever the base policy shows it or an
 * ancestor moves.
 */
package com.velmetia.diagrams.editpolicies;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.PointList;

/**
 * An EditPolicy to display selection feedback for a connection.
 */
public class ConnectionFeedbackEditPolicy extends AbstractSelectionFeedbackEditPolicy {

    /**
     * Create the selection feedback.
     * 
     * @return The feedback to display.
     */
    protected PolylineConnection createConnectionFeedback() {

        final PolylineConnection selectionFeedback = new PolylineConnection();
        // The outline is 2 pixels wider than the host, so a 1-pixel connection gets a 3-pixel halo
        // drawn around it.
        selectionFeedback.setLineWidth(((PolylineConnection) getSelectionTarget()).getLineWidth() + 2);
        selectionFeedback.setLineDash(((PolylineConnection) getSelectionTarget()).getLineDash());
        selectionFeedback.setLineDashOffset(((PolylineConnection) getSelectionTarget()).getLineDashOffset());
        selectionFeedback.setLineCap(((PolylineConnection) getSelectionTarget()).getLineCap());
        selectionFeedback.setLineStyle(((PolylineConnection) getSelectionTarget()).getLineStyle());

        // Alpha 100 of 255 keeps the host line visible through the feedback.
        selectionFeedback.setAlpha(100);
        return selectionFeedback;

    }

    /**
     * {@inheritDoc}. Copies the host connection's points into the feedback
     * connection, in feedback layer coordinates.
     */
    @Override
    protected void refreshFeedback() {

        // The copy keeps the host's own point list untouched by the two translations below.
        PointList hostPoints = ((PolylineConnection) getSelectionTarget()).getPoints().getCopy();
        getHostFigure().translateToAbsolute(hostPoints);
        getFeedbackLayer().translateToRelative(hostPoints);

        final PointList feedbackPoints = new PointList(hostPoints.toIntArray());
        ((PolylineConnection) getFeedbackFigure()).setPoints(feedbackPoints);

    }

    @Override
    protected IFigure createFeedbackFigure() {

        return createConnectionFeedback();
    }

}
