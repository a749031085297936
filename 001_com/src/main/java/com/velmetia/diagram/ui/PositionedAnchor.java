/*
 * Connection anchor placed at the midpoint of one side of its owner figure. The side is chosen by
 * a Positioned value, or by a raw PositionConstants flag wrapped in a PositionHolder.
 */
package com.velmetia.diagram.ui;

import com.velmetia.diagram.locators.Positioned;
import com.velmetia.diagram.locators.PositionHolder;

import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class PositionedAnchor extends AbstractConnectionAnchor {
    private final Positioned position;

    public PositionedAnchor(IFigure owner, Positioned position) {
        super(owner);
        this.position = position;
    }

    public PositionedAnchor(IFigure owner, int flag) {
        this(owner, new PositionHolder(flag));
    }

    public Point getLocation(Point reference) {
        // A copy is taken so that translating to absolute coordinates does not move the owner's
        // own bounds. The reference point is not used.
        Rectangle r = getOwner().getBounds().getCopy();

        getOwner().translateToAbsolute(r);
        Point result = null;
        // Only NORTH, SOUTH, WEST and EAST (top, bottom, left, right) are mapped; others give null.
        switch (position.getPosition()) {
            case PositionConstants.NORTH:
                // For example, bounds with x=10, y=10, width 40 and height 20 give a top point of
                // (30,10) before translation.
                result = r.getTop();
                break;

            case PositionConstants.SOUTH:
                result = r.getBottom();
                break;

            case PositionConstants.WEST:
                result = r.getLeft();
                break;

            case PositionConstants.EAST:
                result = r.getRight();
                break;

            default:
                break;
        }

        return result;
    }
}
