/*
 * Picks the placed label nearest to a point, preferring labels whose box contains it, and copies a
 * label box to its anchor.
 */
package com.velmetia.labeling;

import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Cursor;
import com.velmetia.obf.graph.PointList;

class NearestFinder {
    public static PlacedLabel findNearest(PointList labels, Point pNode) {
        PlacedLabel nearest = null;
        PlacedLabel nearestInside = null;
        double distN = Double.MAX_VALUE;
        double distNI = Double.MAX_VALUE;
        // Every element must be a PlacedLabel. The strict comparisons keep the earliest of equally
        // distant labels, and an empty list returns null.
        for (Cursor c = labels.cursor(); c.hasNext(); c.next()) {
            PlacedLabel l = (PlacedLabel) c.current();
            double d = Point.distanceBetween(pNode, l.getLabelBox().getAnchor());
            if (d < distN) {
                distN = d;
                nearest = l;
            }
            if (d < distNI && LabelBox.contains(l.getLabelBox(), pNode, 0.0)) {
                distNI = d;
                nearestInside = l;
            }
        }
        if (nearestInside != null) return nearestInside;
        return nearest;
    }

    public static LabelBox copyAtAnchor(LabelBox b) {
        Point p = b.getAnchor();
        // The copy keeps only width and height and is placed at the original anchor.
        LabelBox g = new LabelBox(0,0,b.getWidth(),b.getHeight());
        g.setLocation(p.x,p.y);
        return g;
    }

}
