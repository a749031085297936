/*
 * Takes the bounds that SideLocator computes and shifts them by a fixed fraction of their own size
 * on each axis. The two scale factors are set once, at construction.
 */
package com.velmetia.layout;

import com.velmetia.diagram.locators.SideLocator;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class ScaledResizeTracker extends SideLocator {
    private double scaleX;

    private double scaleY;

    public ScaledResizeTracker(IFigure owner, int direction, double scaleX, double scaleY) {
        // Without explicit coordinates, the start key point is 0, 0.
        super(owner, direction, 0, 0);
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public ScaledResizeTracker(IFigure owner, int direction, int startKeyPointX, int startKeyPointY,
    double scaleX, double scaleY) {
        super(owner, direction, startKeyPointX, startKeyPointY);
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    @Override
    protected Rectangle getNewBounds(Dimension delta, Point startKeyPoint) {
        Rectangle result = super.getNewBounds(delta, startKeyPoint);
        // translate moves the rectangle in place, and each offset is truncated toward zero. For
        // example, width 101 with scaleX 0.5 shifts the rectangle right by 50, and a negative
        // scale shifts it left or up.
        return result.translate((int) (result.width * scaleX), (int) (result.height * scaleY));
    }
}
