/*
 * Places a figure just outside the edge of a box figure, at the spot where a connection end would
 * enter that box. relocate draws a line from the routed end point of the owner's connection to the
 * box centre and takes the nearest crossing with the box edges. It aligns the figure outward on
 * the crossed side, then slides it back within the box's span, keeping a gap. getReferencePoint
 * briefly swaps the connection's anchor for the anchor of the owner's parent, reroutes to find
 * that end point, and restores the original anchor before it returns.
 */
package com.velmetia.diagram.locators;

import com.velmetia.diagram.ui.DepthPoint;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.OperationNode;
import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.obf.figures.OverlayProvider;
import com.velmetia.diagrams.geometry.Line;

import org.eclipse.draw2d.AbstractLocator;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

public class ConnectionLocator2 extends AbstractLocator {

    /**
     * Edit part whose model names the connection end to follow and whose parent supplies the
     * temporary anchor.
     */
    private final AbstractNodeEditPart owner;
    private final IFigure reference;
    /**
     * Pixels kept between the placed figure and a box corner when the figure is pushed back within
     * the box's width or height.
     */
    public static final int DEFAULT_GAP = 5;

    public ConnectionLocator2( AbstractNodeEditPart owner, IFigure reference ) {
        this.owner = owner;
        this.reference = reference;
    }

    @Override
    public void relocate( IFigure node ) {

        // traverse the path until an edge of the box is intersected:
        final Point start = getReferencePoint();
        final Point end = getBoxCenter();

        final Line line = new Line(
                new PrecisionPoint( start ),
                new PrecisionPoint( end ) );

        // Each box edge is tested against the line; the depth of the returned point tells which
        // edge was hit.
        final DepthPoint intersection = DiagramUtils.findNearestAnchor( line, DiagramUtils.rectangleEdges( getBox() ) );

        // With no crossing found, the figure keeps its current bounds.
        if( intersection == null ) {
            return;
        }

        final int crossedSide = DiagramUtils.mapLineFlag( intersection.getDepth() );
        final Dimension d = node.getPreferredSize();
        final Rectangle bounds = new Rectangle( intersection, d );

        // Aligns the figure outward from the crossing, overlapping the edge by one pixel: centred
        // above it for NORTH, centred below for SOUTH, left of it for WEST, right of it for EAST;
        // other side codes leave the top-left corner on the crossing.
        switch( crossedSide ) {
            case PositionConstants.NORTH:
                bounds.translate( -d.width/2, -d.height + 1 );
                break;

            case PositionConstants.SOUTH:
                bounds.translate( -d.width/2, -1 );
                break;

            case PositionConstants.WEST:
                bounds.translate( -d.width + 1, 0 );
                break;

            case PositionConstants.EAST:
                bounds.translate( -1, 0 );
                break;
        }

        // Positive depths measure how far the figure overhangs each box side; zero means flush.
        final int bottomDepth = bounds.getBottom().y - getBox().getBottom().y;
        final int topDepth = getBox().getTop().y - bounds.getTop().y;
        final int leftDepth = getBox().getLeft().x - bounds.getLeft().x;
        final int rightDepth = bounds.getRight().x - getBox().getRight().x;

        switch( crossedSide ) {
            case PositionConstants.NORTH:
            case PositionConstants.SOUTH:
                // Example: the box spans x 100 to 200 and a 40-wide figure is centred on a
                // crossing at x 110, so it starts at x 90; leftDepth is 10 and the figure moves
                // right by 15 to x 105.
                if( leftDepth >= 0 ) {
                    bounds.translate( leftDepth + DEFAULT_GAP, 0 );
                }

                if( rightDepth >= 0 ) {
                    bounds.translate( -rightDepth - DEFAULT_GAP, 0 );
                }

                break;

            case PositionConstants.WEST:
            case PositionConstants.EAST:
                // Vertical clamping first checks the bounds of the owner parent's figure: if that
                // figure is less than 10 pixels taller than the placed figure, the placed figure's
                // top is pinned to that figure's top.
                final Rectangle box = ((NodeEditPart)owner.getParent()).getFigure().getBounds();
                if( box.height - 10 < bounds.height ) {
                    bounds.y = box.y;
                } else {
                    // Otherwise any overhang below or above the reference box is removed, plus the
                    // 5-pixel gap.
                    if( bottomDepth >= 0 ) {
                        bounds.translate( 0, -bottomDepth - DEFAULT_GAP );
                    }

                    if( topDepth >= 0 ) {
                        bounds.translate( 0, topDepth + DEFAULT_GAP );
                    }
                }
                break;
        }

        node.setBounds( bounds );
    }

    private Point getBoxCenter() {
        return getBox().getCenter();
    }

    /**
     * An overlay wrapper contributes its content figure's bounds; the copy keeps callers'
     * translations from moving the figure.
     */
    private Rectangle getBox() {
        Rectangle box = null;
        if( reference instanceof OverlayProvider ) {
            OverlayProvider overlayProvider = (OverlayProvider)reference;
            box = overlayProvider.getContentFigure().getBounds().getCopy();
        } else {
            box = reference.getBounds().getCopy();
        }
        return box;
    }

    protected Point getReferencePoint() {
        AssociationEnd endpoints = owner.getNodeModel().getConnectionLabel();
        boolean targetEnd = !endpoints.isSourceLabel();
        // The label's end picks which operation's connection is followed: the target operation
        // unless the label belongs to the source end.
        OperationNode connectionEnd = targetEnd ? endpoints.getTargetOperation() : endpoints.getSourceOperation();

        final AbstractConnectionEditPart part = (AbstractConnectionEditPart)owner.getViewer().getEditPartRegistry().get( connectionEnd );
        
        Connection connection =  part.getConnectionFigure();
        
        ConnectionAnchor oldAnchor;
        Point point;
        if( targetEnd ) {
            oldAnchor = connection.getTargetAnchor();
            // The parent's anchor stands in only for the routing below.
            connection.setTargetAnchor( ((NodeEditPart)owner.getParent()).getTargetConnectionAnchor( part ));
        } else {
            oldAnchor = connection.getSourceAnchor();
            connection.setSourceAnchor( ((NodeEditPart)owner.getParent()).getSourceConnectionAnchor( part ));
        }

        // Routing must run before the points are read, or the point list would still reflect the
        // original anchor.
        connection.getConnectionRouter().route(connection);
        connection.revalidate();
        
        if( !targetEnd ) {
            point = connection.getPoints().getFirstPoint();
        } else {
            point = connection.getPoints().getLastPoint();
        }
        
        // The original anchor is put back, so only the returned point depends on the swap.
        if( targetEnd ) {
            connection.setTargetAnchor( oldAnchor );
        } else {
            connection.setSourceAnchor( oldAnchor );
        }

        return point;
    }

}
