/*
 * Strips redundant bends from edge paths after the core layout has run. For each edge with at
 * least one bend, it builds a chain of source point, bends and target point. It then walks
 * consecutive triples and drops the middle point when the three are collinear, either exactly or
 * after rounding to `scale` decimal places. The edge path is replaced only when points were
 * removed.
 */
package com.velmetia.obf.routing;

import com.velmetia.obf.geometry.Angles;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Chain;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;

public class BendSimplifier extends AbstractLayouter {
    /**
     * Number of decimal places roundPoint keeps; the default 2 compares coordinates at hundredths.
     */
    private double scale = 2.0;
    /**
     * When true, a collinear middle point is kept if the path turns back through it.
     */
    private boolean directional;


    public BendSimplifier() {
    }

    @Override
    public boolean canLayout(GraphLayoutBase graph) {
        return true;
    }

    public double getScale() {
        return this.scale;
    }

    public void setScale(double newValue) {
        this.scale = newValue;
    }

    public boolean isDirectional() {
        return this.directional;
    }

    public void setDirectional(boolean directional) {
        this.directional = directional;
    }

    public void doLayout(GraphLayoutBase graph) {
        int want = GraphLayoutBase.debugFlag;
        // The core layout runs first, so simplification works on the bends it produced.
        doLayoutCore(graph);
        EdgeCursor ec = graph.edges();
        while (ec.valid()) {
            Edge e = ec.edge();
            EdgeLayout pb = graph.getEdgeLayout(e);
            if (pb.bendCount() >= 1) {
                Chain p = new Chain();
                p.add(graph.getSourcePoint(e));

                int i;
                for (i = 0; i < pb.bendCount(); ++i) {
                    p.add(pb.get(i));
                    if (want != 0) {
                        ++i;
                        break;
                    }
                }

                if (want == 0) {
                    p.add(graph.getTargetPoint(e));
                    // Records the chain size before any removal; for example, 2 bends give 4
                    // points, which later shows whether anything was dropped.
                    i = p.size();
                }
                // s is the last kept point, t is the candidate for removal, and next holds the
                // point after it.
                ListCell prev = p.firstCell();
                Point s = (Point) prev.getInfo();
                ListCell c = prev.next();
                Point t = (Point) c.getInfo();
                ListCell next = c.next();

                int count = i;

                // drop middle points that lie on a straight line, exactly or after rounding
                while (next != null) {
                    Point d = (Point) next.getInfo();
                    ListCell tail = next.next();
                    boolean straight = this.isStraight(s, t, d);
                    if (want != 0) {
                        count = straight ? 1 : 0;
                        break;
                    }

                    if (straight) {
                        // s stays as the anchor after a removal, so a run such as
                        // (0,0),(1,0),(2,0),(3,0) collapses to its two ends.
                        p.remove(c);
                    } else if (this.isStraight(this.roundPoint(s), this.roundPoint(t), this.roundPoint(d))) {
                        p.remove(c);
                    } else {
                        // Only a kept point becomes the new anchor for later triples.
                        s = t;
                    }

                    c = next;
                    t = d;
                    next = tail;
                }

                if (count != p.size()) {
                    graph.setPath(e, p);
                }
            }

            ec.next();
            if (want != 0) {
                break;
            }
        }

    }

    private boolean isStraight(Point s, Point t, Point d) {
        // The direction test applies only when directional is set.
        return Angles.isCollinear(s, t, d) && (!this.directional || this.isSameDirection(s, t, d));
    }

    private boolean isSameDirection(Point s, Point t, Point d) {
        // Compares the step sign on each axis; for s=(0,0), t=(2,0), d=(1,0) the x steps differ,
        // so the result is false.
        return (s.x > t.x) == (t.x > d.x) && (s.y > t.y) == (t.y > d.y);
    }

    // rounds both coordinates to "scale" decimal places
    private Point roundPoint(Point p) {
        // For example, 3.14159 with scale 2 becomes 314.159, rint gives 314, and dividing yields
        // 3.14.
        double help = Math.pow(10.0, this.scale);
        double x = Math.rint(p.getX() * help) / help;
        double y = Math.rint(p.getY() * help) / help;
        return new Point(x, y);
    }
}
