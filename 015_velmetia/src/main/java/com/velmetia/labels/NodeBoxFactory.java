/*
 * Mutable node box that implements NodeBox and keeps a top-left position plus a size. It can be
 * built from coordinates, from a point and a size, or from another NodeBox.
 */
package com.velmetia.labels;

import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Size2;

public class NodeBoxFactory implements NodeBox
{

    protected double posX;
    public NodeBoxFactory()
    {
    }

    /**
     * Copies the four values, so later changes to nbox do not reach this box.
     */
    public NodeBoxFactory(NodeBox nbox)
    {
        this(nbox.getPosX(), nbox.getPosY(), nbox.getWidth(), nbox.getHeight());
    }

    public NodeBoxFactory(double d, double d1, double d2, double d3)
    {
        posX = d;
        posY = d1;
        width = d2;
        height = d3;
    }

    public NodeBoxFactory(Point point, Size2 size)
    {
        this(point.x, point.y, size.width, size.height);
    }

    public void setPosition(double d, double d1)
    {
        posX = d;
        posY = d1;
    }

    /**
     * Uses the current size, so call setSize first. Example: size 20 x 10 and center (100, 50)
     * give position (90, 45).
     */
    public void setCenter(double d, double d1)
    {
        posX = d - (0.5D * width);
        posY = d1 - (0.5D * height);
    }

    public void setSize(double d, double d1)
    {
        width = d;
        height = d1;
    }

    public double getHeight()
    {
        return height;
    }

    public double getWidth()
    {
        return width;
    }

    public double getPosX()
    {
        return posX;
    }

    public double getPosY()
    {
        return posY;
    }

    protected double posY;
    protected double width;
    protected double height;
}
