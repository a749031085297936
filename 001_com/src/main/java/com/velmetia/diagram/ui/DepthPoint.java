/*
 * A draw2d Point copied from the given point that also carries an integer depth, fixed at
 * construction.
 */
package com.velmetia.diagram.ui;

import org.eclipse.draw2d.geometry.Point;

public class DepthPoint extends Point
{

    private static final long serialVersionUID = -5161381056378364387L;

    private int depth;

    public DepthPoint(Point point, int depth)
    {
        super(point);
        this.depth = depth;
    }

    public int getDepth()
    {
        return depth;
    }

}
