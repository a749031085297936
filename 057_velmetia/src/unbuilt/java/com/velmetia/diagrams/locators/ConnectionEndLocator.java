package com.velmetia.diagrams.locators;

import java.util.Map;

import com.velmetia.diagrams.ConnectionModel;
import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.comments.AnchoredNodeEditPart;
import com.velmetia.obf.figures.OverlayProvider;
import com.velmetia.diagrams.geometry.Line;
import com.velmetia.diagrams.editparts.Intersection;
import com.velmetia.diagram.ui.DiagramUtils;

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

/**
 * Locates an end label next to the end of its connection.
 */
public class ConnectionEndLocator extends AbstractLocator
{
	

	
	/**
	 * offset from the events rectangle
	 */
	public static final int OFFSET = 5;


	/**
	 * This edit part's parent is the node the label belongs to and is cast to NodeEditPart.
	 */
	private final AnchoredNodeEditPart labelEditPart;
	
	/**
	 * The Figure which is used as reference in order to calculate the intersection point
	 * for the endLabels
	 */
	private final IFigure referenceFigure; 

	/**
	 * Constructor for the label locator
	 * 
	 * @param labelEditPart
	 * @param referenceFigure
	 */
	public ConnectionEndLocator(AnchoredNodeEditPart labelEditPart, IFigure referenceFigure)
	{
		this.labelEditPart = labelEditPart;
		this.referenceFigure = referenceFigure;
	}

	public void relocate(IFigure target)
	{
		// The line runs from the connection end to the centre of the reference bounds; where it
		// crosses the bounds, the label is placed.
		Point refPoint = getReferencePoint();
		Point centerRect = getReferenceCenter();


		Line line = new Line(new PrecisionPoint(refPoint), new PrecisionPoint(centerRect));

		Intersection is = DiagramUtils.intersect(line, DiagramUtils.getBoundsShape(getReferenceBounds()));

		// When the line does not cross the bounds, the label keeps its current bounds.
		if (is == null) {
			return;
		}

		
		int side = DiagramUtils.getSide(is.getDirection());
		
		Dimension ps = target.getPreferredSize();
		Rectangle labelRect = new Rectangle(is,ps);

		
		// Moves the label outside the crossed side with a 1-pixel overlap. North: width 40, height
		// 20 at (100,50) becomes (80,31). West puts the right edge at the crossing.
		switch(side) {
			case PositionConstants.NORTH : {
				labelRect.translate(-ps.width / 2 , -ps.height + 1);
				break;
			}
			case PositionConstants.SOUTH : {
				labelRect.translate(-ps.width / 2, -1);
				break;
			}
			case PositionConstants.EAST : {
				labelRect.translate(-1, 0);
				break;
			}
			case PositionConstants.WEST : {
				labelRect.translate(-ps.width + 1, 0);
				break;
			}

		}
		

		
		// check if label is on bounding box or outside 
		int bottomDelta = labelRect.getBottom().y - getReferenceBounds().getBottom().y;
		int topDelta = getReferenceBounds().getTop().y - labelRect.getTop().y; 
	
		int leftDelta = getReferenceBounds().getLeft().x - labelRect.getLeft().x; 
		int rightDelta = labelRect.getRight().x - getReferenceBounds().getRight().x;
		
		
		
		
		switch(side) {
			case PositionConstants.NORTH:
			case PositionConstants.SOUTH: {
				// A label reaching past the left or right edge is pushed back so it sits OFFSET
				// pixels inside that edge.
				if (leftDelta >= 0) {
					labelRect.translate(leftDelta + OFFSET, 0);
				}
				if (rightDelta >= 0) {
					labelRect.translate(-rightDelta - OFFSET, 0);
				}
				break;
			}
			case PositionConstants.WEST : 
			case PositionConstants.EAST : { 	
				// check whether diagram height is larger than label height
				NodeEditPart na = (NodeEditPart) labelEditPart.getParent();
				
				Rectangle b = na.getFigure().getBounds();

				// If the node is not at least 10 pixels taller than the label, the label is
				// top-aligned with the node instead of clamped.
				if(b.height - 10 < labelRect.height) { 
					labelRect.y = b.y;
				}
				else {  
					// Bottom 200 and label bottom 203 give a delta of 3, so the label moves up 8
					// to end at 195.
					if (bottomDelta >= 0) {
						labelRect.translate(0, -bottomDelta - OFFSET);
					}
					if (topDelta >= 0) {
						labelRect.translate(0, topDelta + OFFSET);
					}
				}
				break;
			}
		}

		target.setBounds(labelRect);
	}
	

	private Point getReferenceCenter()
	{
		return getReferenceBounds().getCenter();
	}
	
	private Rectangle getReferenceBounds()
	{
		Rectangle rect = null;
		// A OverlayProvider is measured by its view figure. The bounds are copied so callers can
		// change them.
		if(referenceFigure instanceof OverlayProvider) {
			OverlayProvider viewAwareFigure = (OverlayProvider)referenceFigure;
			rect = viewAwareFigure.getViewFigure().getBounds().getCopy();
		}
		else {
			rect = referenceFigure.getBounds().getCopy();
		}
		return rect; 
	}
	
	
	/**
	 * Routes the connection to the parent node's anchor to read the end point, then puts the
	 * original anchor back. The connection must already have an edit part in the viewer's
	 * registry.
	 */
	protected Point getReferencePoint() 
	{
		// Obtain reference point from connection related to this label.

		Point referencePoint= null;
		AssociationEnd node = labelEditPart.getHostModel().getNodeModel();


		boolean targetEnd = node.isTargetEnd();
		ConnectionModel connection = targetEnd ? node.getTargetConnection() : node.getSourceConnection();
		Map<?,?> registry = labelEditPart.getViewer().getEditPartRegistry();
		AbstractConnectionEditPart connectionEditPart =
		(AbstractConnectionEditPart) registry.get(connection);
		Connection connectionFigure = connectionEditPart.getConnectionFigure();

		// fct returns connection anchors but not the locations
		ConnectionAnchor anchor =  targetEnd ?
		connectionFigure.getTargetAnchor() : connectionFigure.getSourceAnchor();

		NodeEditPart parent = (NodeEditPart)labelEditPart.getParent();
		if (targetEnd) {
			connectionFigure.setTargetAnchor(parent.getTargetConnectionAnchor(connectionEditPart));
		} else {
			connectionFigure.setSourceAnchor(parent.getSourceConnectionAnchor(connectionEditPart));
		}
		// Routing now makes getPoints reflect the temporary anchor before the end point is read.
		connectionFigure.getConnectionRouter().route(connectionFigure);// pass this figure to the router that will calculate the
												// new anchor.XY based on the connections endpoints
		connectionFigure.revalidate();
		


		referencePoint= targetEnd ? connectionFigure.getPoints().getLastPoint() : connectionFigure.getPoints().getFirstPoint();
		// restore the original anchor
		if (targetEnd) {
			connectionFigure.setTargetAnchor(anchor);
		} else {
			connectionFigure.setSourceAnchor(anchor);
		}


		return referencePoint;
	}

}
