/*
 * Geometry helpers for axis-aligned rectangles: the bounding union of two rectangles and the gap
 * between them.
 */
package com.velmetia.circular;

import com.velmetia.obf.geometry.Rectangle2;

class RectangleUtil
{

    RectangleUtil()
    {
    }

    /**
     * A null argument yields the other rectangle itself, and null when both are null.
     */
    static Rectangle2 union(Rectangle2 rectangle, Rectangle2 rectangle1)
    {
        if(rectangle == null || rectangle1 == null)
        {
            return rectangle == null ? rectangle1 : rectangle;
        }
        double d = Math.min(rectangle.getX(), rectangle1.getX());
        double d1 = Math.max(rectangle.getX() + rectangle.getWidth(), rectangle1.getX() + rectangle1.getWidth());
        double d2 = Math.min(rectangle.getY(), rectangle1.getY());
        double d3 = Math.max(rectangle.getY() + rectangle.getHeight(), rectangle1.getY() + rectangle1.getHeight());
        return new Rectangle2(d, d2, d1 - d, d3 - d2);
    }

    /**
     * Zero for intersecting rectangles, otherwise the straight-line gap between their nearest
     * edges. Example: (0, 0, 10, 10) and (13, 14, 5, 5) are 3 apart in x and 4 in y, giving 5.
     */
    static double distance(Rectangle2 rectangle, Rectangle2 rectangle1)
    {
        if(Rectangle2.intersects(rectangle, rectangle1))
        {
            return 0.0D;
        } else
        {
            double d = axisGap(rectangle, rectangle1, false);
            double d1 = axisGap(rectangle, rectangle1, true);
            return Math.sqrt(d * d + d1 * d1);
        }
    }

    private static double axisGap(Rectangle2 rectangle, Rectangle2 rectangle1, boolean flag)
    {
        double d = flag ? rectangle.getX() : rectangle.getY();
        double d1 = flag ? rectangle.getX() + rectangle.getWidth() : rectangle.getY() + rectangle.getHeight();
        double d2 = flag ? rectangle1.getX() : rectangle1.getY();
        double d3 = flag ? rectangle1.getX() + rectangle1.getWidth() : rectangle1.getY() + rectangle1.getHeight();
        return intervalGap(d, d1, d2, d3);
    }

    /**
     * Gap between [d, d1] and [d2, d3], or 0 when they overlap. When the second interval lies
     * before the first the result is negative, which distance squares away.
     */
    private static double intervalGap(double d, double d1, double d2, double d3)
    {
        if(d3 < d)
        {
            return d3 - d;
        }
        if(d1 < d2)
        {
            return d2 - d1;
        } else
        {
            return 0.0D;
        }
    }
}
