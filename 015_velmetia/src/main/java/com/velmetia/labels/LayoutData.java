/*
 * Stores node boxes, edge routes and binding arrays in hash maps keyed by element, and derives the
 * integer bounding rectangle of all stored node boxes and edge bend points.
 */
package com.velmetia.labels;

import com.velmetia.obf.geometry.Point;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LayoutData implements LayoutModel {
    Map nodeLayouts = new HashMap();
    Map edgeLayouts = new HashMap();
    Map bindings = new HashMap();

    public void setNodeLayout(Object element, NodeBox layout) {
        nodeLayouts.put(element, layout);
    }

    public void setEdgeLayout(Object element, EdgeLayout path) {
        edgeLayouts.put(element, path);
    }

    public EdgeLayout getEdgeLayout(Object element) {
        return (EdgeLayout)edgeLayouts.get(element);
    }

    public NodeBox getNodeLayout(Object element) {
        return (NodeBox)nodeLayouts.get(element);
    }

    public void setNodeBindings(Object owner, EdgeInfo[] bindings) {
        this.bindings.put(owner, bindings);
    }

    public EdgeInfo[] getNodeBindings(Object owner) {
        return (EdgeInfo[])bindings.get(owner);
    }

    public void setEdgeBindings(Object owner, Bond[] bindings) {
        this.bindings.put(owner, bindings);
    }

    public Bond[] getEdgeBindings(Object owner) {
        return (Bond[])bindings.get(owner);
    }

    /**
     * Starts from an inverted box and widens it by each node rectangle and each edge bend point;
     * the start and end points of an edge are not included.
     */
    public Rectangle computeBounds() {
        double lx = Double.MAX_VALUE;
        double ly = Double.MAX_VALUE;
        double ux = -Double.MAX_VALUE;
        double uy = -Double.MAX_VALUE;

        for (Iterator i = nodeLayouts.values().iterator(); i.hasNext();) {
            NodeBox l = (NodeBox)i.next();
            double x = l.getX();
            double y = l.getY();
            double w = l.getWidth();
            double h = l.getHeight();

            lx = Math.min(x, lx);
            ly = Math.min(y, ly);
            ux = Math.max(x + w, ux);
            uy = Math.max(y + h, uy);
        }

        for (Iterator i = edgeLayouts.values().iterator(); i.hasNext();) {
            EdgeLayout p = (EdgeLayout)i.next();
            for (int j = 0; j < p.size(); j++) {
                Point l = p.getPoint(j);
                lx = Math.min(l.getX(), lx);
                ly = Math.min(l.getY(), ly);
                ux = Math.max(l.getX(), ux);
                uy = Math.max(l.getY(), uy);
            }
        }

        // If nothing widened the box, because there are no nodes and no bend points, an empty
        // Rectangle with width and height -1 is returned.
        if ((lx == Double.MAX_VALUE) && (ly == Double.MAX_VALUE))
            return new Rectangle(0, 0, -1, -1);

        // Bounds are rounded outward: a minimum x of 2.3 and a maximum of 7.1 become x 2 and width
        // 8 - 2 = 6.
        lx = Math.floor(lx);
        ly = Math.floor(ly);
        ux = Math.ceil(ux);
        uy = Math.ceil(uy);
        return new Rectangle((int)lx, (int)ly, (int)(ux - lx), (int)(uy - ly));
    }
}
