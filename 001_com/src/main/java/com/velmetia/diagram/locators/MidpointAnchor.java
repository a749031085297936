/*
 * Connection anchor fixed at the middle of its owner, ignoring the reference point. For a
 * connection owner that is the middle of its polyline; for any other owner it is the centre of its
 * bounds.
 */
package com.velmetia.diagram.locators;

import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class MidpointAnchor extends AbstractConnectionAnchor {

    public MidpointAnchor(IFigure owner) {
        super(owner);
    }


    public Point getLocation(Point reference) {
        IFigure figure = getOwner();
        Point midpoint = null;
        if( figure instanceof Connection ) {
            midpoint = ((Connection)figure).getPoints().getMidpoint();
        } else {
            Rectangle r = figure.getBounds();
            midpoint = r.getCenter().getCopy();
        }

        
        // translateToAbsolute changes the point in place, moving it from the owner's coordinates
        // into the absolute coordinates an anchor must return.
        figure.translateToAbsolute( midpoint );
        return midpoint;
    }

}
