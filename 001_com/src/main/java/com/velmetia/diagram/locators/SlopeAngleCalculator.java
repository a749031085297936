package com.velmetia.diagram.locators;

import com.velmetia.diagrams.geometry.Line;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;

public class SlopeAngleCalculator implements AngleCalculator {
    /**
     * Coordinates less than 5 apart on an axis are made equal, so (0,0) to (4,100) becomes (0,0)
     * to (0,100).
     */
    private static final int SNAP_TOLERANCE = 5;

    @Override
    public double calculateAngle( Point p1, Point p2 ) {
        int sx = p1.x;
        int sy = p1.y;
        int tx = p2.x;
        int ty = p2.y;

        // snap to horizontal or vertical axis:

        if( Math.abs( sx - tx ) < SNAP_TOLERANCE ) {
            tx = sx;
        }

        if( Math.abs( sy - ty ) < SNAP_TOLERANCE ) {
            ty = sy;
        }

        final PrecisionPoint sp = new PrecisionPoint( sx, sy );
        final PrecisionPoint tp = new PrecisionPoint( tx, ty );

        final Line line = new Line( sp, tp );

        final Double slope = line.getSlope();

        double angle = 0;
        // Slopes within ±0.5 count as horizontal, giving 0 or π; positive infinity gives -π/2
        // upward or π/2 downward; any other slope gives the line's own angle.
        if( (slope == 0) || (Math.abs( slope ) <= 0.5) ) {
            // (almost) horizontal line
            angle = 0;
            if( sp.preciseX > tp.preciseX ) {
                // going right-to-left
                angle += Math.PI;
            }

        } else if( slope == Double.POSITIVE_INFINITY ) {
            // vertical
            angle = -Math.PI / 2;
            if( tp.preciseY > sp.preciseY ) {
                // going down
                angle += Math.PI;
            }
        } else {
            angle = Math.atan( slope );
            if( sp.preciseX > tp.preciseX ) {
                // going right-to-left
                angle += Math.PI;
            }
        }
        return angle;
    }

}
