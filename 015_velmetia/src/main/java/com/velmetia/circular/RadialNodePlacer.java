/*
 * Radial tree layout that, for nodes whose in-edge has an entry in the weight map given to init,
 * places the children near per-edge target angles inside the node's wedge. Children shift forward
 * into spare angle or back by borrowing spare from earlier siblings. Child radii grow and the pass
 * repeats until all children fit and their largest angular error is within angleLimit. Before
 * init, adjustWedges and getWedgeAngle defer to the superclass; children can also be pre-sorted by
 * a per-edge distance map.
 */
package com.velmetia.circular;

import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.treelayout.Flags;
import com.velmetia.obf.treelayout.RadialTreeLayouter;

import java.util.Comparator;

class RadialNodePlacer extends RadialTreeLayouter {
    NodeMap placement;
    /**
     * Per-edge target angle of each child in degrees, set by init; a node's in-edge entry also
     * decides whether that node is constrained.
     */
    EdgeMap weights2;
    /**
     * Per-edge sort key used when sorting by angle is on, supplied through setDistances.
     */
    EdgeMap distances;
    boolean initialized = false;
    /**
     * Largest allowed difference in degrees between a child's placed and target angle;
     * adjustWedges raises it by 10 whenever a radius overflows, and the increase persists beyond
     * that call.
     */
    double angleLimit = 90.0;
    private boolean disabled = false;

    public EdgeMap getDistances() {
        return distances;
    }

    public void setDistances(EdgeMap newDistances) {
        distances = newDistances;
    }

    public boolean isDisabled() {
        return disabled;
    }


    protected void orderChildren(Node node) {
        // When disabled, neither the sort nor the superclass ordering runs.
        if (disabled) return;

        if (isSortByAngle()) {
            // Sorts ascending by the distances value; NaN compares equal to everything.
            node.sortEdges(new Comparator() {
                public int compare(Object o1, Object o2) {
                    double x = distances.getDouble(o1);
                    double y = distances.getDouble(o2);
                    return (x > y) ? 1 : ((x < y) ? -1 : 0);
                }
            }
            );

            // Returns after the sort unless Flags.stop is set, in which case the superclass
            // ordering also runs.
            if (!Flags.stop) return;
        }

        super.orderChildren(node);
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;

    }

    void setAngleLimit(double limit) {
        angleLimit = limit;
    }

    double getAngleLimit() {
        return angleLimit;
    }

    /**
     * Until this runs, initialized stays false and isConstrained reports false for every node.
     */
    void init(EdgeMap weights, NodeMap placement) {
        this.placement = placement;
        weights2 = weights;
        initialized = true;
    }

    protected void adjustWedges(Node v) {
        boolean stopping = Flags.stop;
        if (!isConstrained(v)) {
            super.adjustWedges(v);
            return;
        }

        // Growth rate for child radii on each retry; 0.5 turns a radius of 100 into 150.
        double dist = getSpacingFactor();
        double beta = getWedgeAngle(v);
        double angleLimit2 = angleLimit;
        EdgeList edges = new EdgeList(v.outEdges());
        while (true) {

            computeChildSpan(v);

            // The wedge runs from gamma's start at 180 minus beta/2 up to leftAngle at 180 plus
            // beta/2, centered on 180; beta 120 gives 120 to 240.
            double leftAngle = (360.0 - beta) / 2.0 + beta;
            double rightAngle = leftAngle - beta;
            double gamma = (360.0 - beta) / 2.0;
            ListCell spareAdjust = null;
            NodeData u = null;

            ListCell outerCell = edges.firstCell();
            while (outerCell != null) {
                Edge edge = (Edge) outerCell.item();
                NodeData data = getNodeData(edge.target());
                double realAngle = weights2.getDouble(edge);
                // Signed gap between a child's target and where its left half would begin at
                // gamma; gamma 120, leftAngle 10 and target 150 give 20, kept as spare angle.
                double extent = realAngle - (gamma + data.leftAngle);

                if (stopping) {
                    break;
                }
                if (extent >= 0.0D) {
                    // A child reaching past the wedge end is clamped to end exactly at leftAngle
                    // if it fits; otherwise it gets a non-positive extent that pulls it back.
                    if (realAngle + data.rightAngle >= leftAngle) {
                        if (gamma + data.getTotalAngle() <= leftAngle) {
                            extent = leftAngle - gamma - data.getTotalAngle();
                            if (stopping) {
                                extent = 2.0D * (leftAngle - (realAngle + data.rightAngle));
                            }
                        } else {
                            extent = 2.0D * (leftAngle - (realAngle + data.rightAngle));
                        }
                    }
                }

                // spareAdjust and u track the last child that still holds spare angle.
                data.spareAngle = 0.0D;
                if (extent >= 0.0D) {
                    data.spareAngle = extent;
                    spareAdjust = outerCell;
                    u = data;
                } else {
                    // A backward shift is half the deficit, capped at half the child's left plus
                    // right angle. Example: gamma 120, leftAngle 10, rightAngle 10 and target 110
                    // give extent -20 and a shift of 10, so gamma drops to 110.
                    if (-extent > data.rightAngle + data.leftAngle) {
                        extent = (data.rightAngle + data.leftAngle) / 2.0D;
                        if (stopping) {
                            extent = -extent / 2.0D;
                        }
                    } else {
                        extent = -extent / 2.0D;
                    }

                    gamma -= extent;
                    // If the child now crosses the wedge end, gamma is set so that the child ends
                    // exactly at leftAngle.
                    if (gamma <= leftAngle && gamma + data.getTotalAngle() > leftAngle) {
                        double gapPerChild = gamma + extent;
                        extent = gapPerChild + data.getTotalAngle() - leftAngle;
                        gamma = gapPerChild - extent;
                    }

                    // take the missing angle from the spare angles of the preceding children
                    while (spareAdjust != null) {
                        double d = 0;
                        d = extent > u.spareAngle ? 1 : extent == u.spareAngle ? 0 : -1;
                        if (stopping) {
                            break;
                        }

                        // Stops at the first preceding spare that covers the remaining shift;
                        // smaller spares are used up whole, and the shift shrinks by each one.
                        if (d <= 0) {
                            break;
                        }
                        extent -= u.spareAngle;
                        u.spareAngle = 0.0D;
                        spareAdjust = spareAdjust.prev();

                        if (spareAdjust == null) {
                            u = null;
                            break;
                        }
                        u = getNodeData(((Edge) spareAdjust.item()).target());

                        if (stopping) {
                            break;
                        }
                    }
                    // The remaining shift comes out of that spare; with no spare left it is added
                    // back to gamma instead.
                    if (spareAdjust != null) {
                        u.spareAngle -= extent;
                        if (stopping) {
                            gamma += extent;
                        }

                    } else {
                        gamma += extent;
                    }
                }

                gamma += data.getTotalAngle();
                outerCell = outerCell.next();
                if (stopping) {
                    break;
                }
            }

            // gamma now marks where the last child ends; the error check runs only if that is
            // within leftAngle, otherwise the radii grow.
            int comparison = gamma < leftAngle ? -1 : gamma == leftAngle ? 0 : 1;

            if (comparison <= 0) {
                double maxError = 0.0D;
                gamma = (360.0 - beta) / 2.0;
                EdgeCursor outEdges = v.outEdges();
                while (outEdges.valid()) {
                    Edge e = outEdges.edge();
                    Node w = e.target();
                    double realAngle = weights2.getDouble(e);
                    NodeData data = getNodeData(w);
                    // Child centre is its start plus its spare plus its left half; the largest gap
                    // to the target is kept.
                    double angle1 = gamma + data.spareAngle + data.leftAngle;
                    double currentError = Math.abs(angle1 - realAngle);
                    int d = maxError < currentError ? -1 : maxError == currentError ? 0 : 1;
                    if (stopping) {
                        break;
                    }

                    if (d < 0) {
                        maxError = Math.abs(angle1 - realAngle);
                    }

                    gamma += data.getTotalAngle();
                    outEdges.next();
                    if (stopping) {
                        break;
                    }
                }

                // Done once the largest error is at most angleLimit.
                int d = maxError < angleLimit ? -1 : maxError == angleLimit ? 0 : 1;
                if (d <= 0) {
                    return;
                }
            }

            // enlarge the radii of the children and try again
            boolean releaseDefer = false;
            NodeCursor outEdges = v.successors();
            while (outEdges.valid()) {
                Node w = outEdges.node();
                // An infinite radius is reset to getMinRadius, and the tolerance is loosened for
                // later checks.
                double radius = getNodeData(w).radius * (1.0 + dist);
                boolean releaseDefer2 = Double.isInfinite(radius);
                if (stopping) {
                    releaseDefer = releaseDefer2;
                    break;
                }

                if (releaseDefer2) {
                    radius = getMinRadius();
                    releaseDefer = true;
                }

                getNodeData(w).radius = radius;
                outEdges.next();
            }

            if (releaseDefer) {
                angleLimit += 10.0D;
            }
        }

    }

    protected double getWedgeAngle(Node v) {
        if (!isConstrained(v)) {
            return super.getWedgeAngle(v);
        } else if (v.outDegree() == 0) {
            return getLeafAngle();
        } else {
            return getChildAngle();
        }
    }

    boolean isConstrained(Node v) {
        // A node is constrained only after init and only when it has an in-edge whose weights2
        // entry is non-null, so nodes without an in-edge never are.
        return !initialized || v.inDegree() == 0 ? false : weights2.get(v.inEdge()) != null;
    }

    /**
     * One of the layout edges that a group edge stands for, with the centers of its two ends.
     */
    static class MultiEdge {
        final Edge groupEdge;
        final Point source;
        final Point target;

        MultiEdge(Edge groupEdge, Point source, Point target) {
            this.groupEdge = groupEdge;
            this.source = source;
            this.target = target;
        }
    }
}
