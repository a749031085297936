/*
 * Open arrowhead drawn as two strokes meeting at the tip; the three template points are scaled and
 * rotated by PolylineDecoration to match the connection's end.
 */
package com.velmetia.classdiagram.decoration;

import org.eclipse.draw2d.PolylineDecoration;
import org.eclipse.draw2d.geometry.PointList;

public class OpenArrowDecoration extends PolylineDecoration {

    private static final PointList ARROW_TEMPLATE = new PointList();

    static {
        ARROW_TEMPLATE.addPoint(-1, -1);
        ARROW_TEMPLATE.addPoint(0, 0);
        ARROW_TEMPLATE.addPoint(-1, 1);
    }

    public OpenArrowDecoration() {
        setTemplate(ARROW_TEMPLATE);
    }
}
