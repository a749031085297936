/*
 * Places the non-regular nodes of a layered drawing along the routes of their edges. For each
 * layer it measures the vertical span of the regular (type 0) nodes and fills in spans for layers
 * that have none. It then picks one y per layer and sets each special node's x, either by linear
 * interpolation along the point chain of an associated edge or at a group's left or right bound.
 * The group layout read from the graph's data provider is kept in a field, used by the group node
 * types and updated at the end. After all positions are set, a SpatialList with an x-ordering
 * comparator runs over the same layers before that update. Neighbour indexing by i-1 and i+1
 * treats the layers as ordered by increasing y.
 */
package com.velmetia.obf.curves;

import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.Direction;
import com.velmetia.obf.layout.Element;
import com.velmetia.obf.layout.Layer;
import com.velmetia.obf.layout.LayerItem;
import com.velmetia.obf.layout.LayoutContext;
import com.velmetia.obf.layout.NodeInfo;

import java.util.Comparator;

/**
 * The only state is layout, which is overwritten at the start of every solve call.
 */
public class ConstraintSolver implements LayoutStage {
    /**
     * Group layout read from the graph at the start of solve; used for node types 12 and 13 and
     * for the final update.
     */
    private GroupLayout layout;

    public ConstraintSolver() {
    }

    /**
     * The context argument is only handed on to the SpatialList; lookup supplies node and element
     * info for every node and edge visited.
     */
    public void solve(final GraphLayoutBase graph, Layer segments, LayoutContext lookup, LayoutContext context) {
        this.layout = (GroupLayout) graph.getDataProvider(LayoutKeys.GROUP_LAYOUT).get(graph);
        int amount = segments.size();
        // low[i] and high[i] will hold the smallest top and largest bottom y of layer i. The
        // sentinels MAX_VALUE and -MAX_VALUE mark a layer with no regular node yet.
        double[] low = new double[amount];
        double[] high = new double[amount];

        int i;
        for (i = 0; i < amount; ++i) {
            low[i] = Double.MAX_VALUE;
            high[i] = -Double.MAX_VALUE;
        }

        // vertical extent of the regular nodes of each segment
        for (i = 0; i < amount; ++i) {
            LayerItem seg = segments.get(i);
            for (ListCell lc = seg.getPoints().firstCell(); lc != null; lc = lc.succ()) {
                Node r = (Node) lc.getInfo();
                // Only type 0 nodes set the span; every other type is positioned later from these
                // bounds.
                if (lookup.getNodeInfo(r).getType() == 0) {
                    double height = graph.getHeight(r);
                    double top = graph.getY(r);
                    double p = top + height;
                    if (high[i] < p) {
                        high[i] = p;
                    }

                    if (low[i] > top) {
                        low[i] = top;
                    }
                }
            }
        }

        // segments without regular nodes take their bounds from the neighbours
        for (i = 0; i < amount; ++i) {
            if (low[i] == Double.MAX_VALUE) {
                if (i < 1) {
                    // No predecessor: one unit per segment above the first segment with a regular
                    // node, or from 0 when there is none.
                    int j = 1;
                    while (j < amount && low[j] == Double.MAX_VALUE) {
                        ++j;
                    }
                    // Example: if layer 3 is the first with a regular node and low[3] = 50, layer
                    // 0 gets 47, and layers 1 and 2 then get 48 and 49 from the one-unit steps
                    // below. With no regular node anywhere the tops become 0, 1, 2 and so on.
                    low[i] = j < amount ? low[j] - j : 0.0D;
                } else if (high[i - 1] != -Double.MAX_VALUE) {
                    low[i] = high[i - 1] + 1.0D;
                } else {
                    low[i] = low[i - 1] + 1.0D;
                }
            }
        }

        // Every low is set by now, so an empty layer's bottom is the next layer's top, or its own
        // top plus one for the last layer.
        for (i = amount - 1; i >= 0; --i) {
            if (high[i] == -Double.MAX_VALUE) {
                if (i < amount - 1) {
                    high[i] = low[i + 1];
                } else {
                    high[i] = low[i] + 1.0D;
                }
            }
        }

        double[] pos = new double[amount];

        // Ordinary layers take the middle of their own span. A type 2 or type 3 layer sits in the
        // gap between its neighbouring layers, and a type 2 directly followed by a type 3 shares
        // one gap at the quarter points. Example: high[i-1] = 100 and low[i+2] = 140 give 110 for
        // the type 2 layer, and the type 3 layer then gets 130 from the same two bounds.
        for (i = 0; i < amount; ++i) {
            LayerItem seg = segments.get(i);
            int type = seg.getType();
            if (type == 2) {
                if (segments.get(i + 1).getType() == 3) {
                    pos[i] = (low[i + 2] + 3.0D * high[i - 1]) * 0.25D;
                } else {
                    pos[i] = (low[i + 1] + high[i - 1]) * 0.5D;
                }
            } else if (seg.getType() == 3) {
                if (segments.get(i - 1).getType() == 2) {
                    pos[i] = (3.0D * low[i + 1] + high[i - 2]) * 0.25D;
                } else {
                    pos[i] = (low[i + 1] + high[i - 1]) * 0.5D;
                }
            } else {
                pos[i] = (low[i] + high[i]) * 0.5D;
            }
        }

        // left and right index the nearest layers outside the gap, matching the neighbours used
        // for pos above; types 6 and 7 use them as interpolation bounds.
        for (i = 0; i < amount; ++i) {
            LayerItem seg = segments.get(i);
            int left;
            int right;
            if (seg.getType() == 2) {
                left = i - 1;
                if (segments.get(i + 1).getType() == 3) {
                    right = i + 2;
                } else {
                    right = i + 1;
                }
            } else if (seg.getType() == 3) {
                if (segments.get(i - 1).getType() == 2) {
                    left = i - 2;
                    right = i + 1;
                } else {
                    left = i - 1;
                    right = i + 1;
                }
            } else {
                left = i - 1;
                right = i + 1;
            }

            double p = pos[i];

            for (ListCell lc = seg.getPoints().firstCell(); lc != null; lc = lc.succ()) {
                Node r = (Node) lc.getInfo();
                NodeInfo n = lookup.getNodeInfo(r);
                graph.getX(r);
                byte nodeType = n.getType();
                // Regular nodes keep their existing position.
                if (nodeType == 0) {
                    continue;
                }

                // Type 6 takes the mean, over its in-edges, of the x at which each edge's full
                // route reaches height p. The search runs between the route's start y and the top
                // of the right neighbour layer.
                if (nodeType == 6) {
                    double x = 0.0D;

                    for (Edge e = r.firstInEdge(); e != null; e = e.nextInEdge()) {
                        // Up to two anchor steps are taken: the element's anchor edge, then that
                        // anchor's own anchor when one exists.
                        Edge e2 = lookup.getElement(e).getAnchor();
                        Element data = lookup.getElement(e2);
                        if (data != null && data.getAnchor() != null) {
                            e2 = data.getAnchor();
                        }

                        EdgeList2 chain2 = graph.getEdgeWithEndsList(e2);
                        x += interpolateAt(chain2, ((Point) chain2.first()).y, low[right], p);
                    }

                    graph.setPosition(r, x / (double) r.inDegree(), p);
                } else if (nodeType == 7) {
                    double x = 0.0D;

                    for (Edge e = r.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                        Edge e2 = lookup.getElement(e).getAnchor();
                        Element data = lookup.getElement(e2);
                        if (data != null && data.getAnchor() != null) {
                            e2 = data.getAnchor();
                        }

                        EdgeList2 chain2 = graph.getEdgeWithEndsList(e2);
                        x += interpolateAt(chain2, high[left], ((Point) chain2.last()).y, p);
                    }

                    graph.setPosition(r, x / (double) r.outDegree(), p);
                } else if (nodeType == 8) {
                    Edge e = n.getAnchor();
                    Element e1 = lookup.getElement(e);
                    if (e1.getAnchor() != null) {
                        e = e1.getAnchor();
                    }

                    EdgeList2 chain = graph.getEdgePointList(e);
                    chain.addFirst(graph.getSourcePoint((Edge) n.sameLayerEdges().getInfo()));
                    chain.addLast(graph.getTargetPoint(e));
                    Point p3 = (Point) chain.last();
                    Point p2 = (Point) chain.first();
                    ListCell cell = chain.lastCell().pred();

                    while (cell != null) {
                        Point p1 = (Point) cell.getInfo();
                        if (p1.y < p2.y && p1.y < p) {
                            p2 = p1;
                            p3 = (Point) cell.succ().getInfo();
                            break;
                        }

                        cell = cell.pred();
                    }

                    graph.setPosition(r, p2.x + (p3.x - p2.x) * ((p - p2.y) / (p3.y - p2.y)), p);
                } else if (nodeType == 9) {
                    Edge e = n.getAnchor();
                    Element e1 = lookup.getElement(e);
                    if (e1.getAnchor() != null) {
                        e = e1.getAnchor();
                    }

                    EdgeList2 chain = graph.getEdgePointList(e);
                    chain.addLast(graph.getTargetPoint((Edge) n.sameLayerEdges().getInfo()));
                    chain.addFirst(graph.getSourcePoint(e));
                    Point p2 = (Point) chain.last();
                    Point p1 = (Point) chain.first();
                    ListCell cell = chain.firstCell().succ();

                    while (cell != null) {
                        Point point = (Point) cell.getInfo();
                        if (point.y > p2.y && point.y > p) {
                            p1 = (Point) cell.pred().getInfo();
                            p2 = point;
                            break;
                        }

                        cell = cell.succ();
                    }

                    graph.setPosition(r, p1.x + (p2.x - p1.x) * ((p - p1.y) / (p2.y - p1.y)), p);
                } else if (nodeType == 10) {
                    Edge e = n.getAnchor();
                    Direction startDirection = lookup.getElement(e).getStart();
                    Direction endDirection = lookup.getElement(e).getEnd();
                    // paired1 picks which pieces count: those whose y rises along the route when
                    // true, the others when false; equal y counts as not rising.
                    boolean paired1 = startDirection != null && startDirection.isUp() || endDirection != null && endDirection.isDown();

                    EdgeList2 chain2 = graph.getEdgePointList(e);
                    Edge e1 = (Edge) n.sameLayerEdges().getInfo();
                    Edge e2 = (Edge) n.sameLayerEdges().succ().getInfo();
                    if (e1.opposite(r) == e.source()) {
                        chain2.addFirst(graph.getSourcePoint(e1));
                        chain2.addLast(graph.getTargetPoint(e2));
                    } else {
                        chain2.addFirst(graph.getSourcePoint(e2));
                        chain2.addLast(graph.getTargetPoint(e1));
                    }

                    Point p2 = (Point) chain2.first();
                    Point p3 = (Point) chain2.last();
                    // y1 is the middle height of the two route ends, and the chosen piece must
                    // span it.
                    double y1 = (p2.y + p3.y) * 0.5D;
                    ListCell cell = chain2.firstCell().succ();

                    // find the piece running in the flagged direction that crosses the middle height
                    while (cell != null) {
                        Point prev = (Point) cell.pred().getInfo();
                        Point point = (Point) cell.getInfo();
                        if (paired1 == point.y > prev.y) {
                            // p2 becomes the upper and p3 the lower end of the piece, whatever its
                            // direction. If no piece spans y1, the last matching piece is used, or
                            // the route ends when no piece matched.
                            p2 = point.y < prev.y ? point : prev;
                            p3 = point.y > prev.y ? point : prev;
                            if (p2.y < y1 && p3.y >= y1) {
                                break;
                            }
                        }

                        cell = cell.succ();
                    }

                    double x;
                    // A flat piece would divide by zero, so the mean x of the route ends is used
                    // instead.
                    if (p3.y - p2.y != 0.0D) {
                        x = p2.x + (p3.x - p2.x) * ((p - p2.y) / (p3.y - p2.y));
                    } else {
                        x = (((Point) chain2.first()).x + ((Point) chain2.last()).x) * 0.5D;
                    }

                    graph.setPosition(r, x, p);
                } else if (nodeType == 1) {
                    Edge e = n.getAnchor();
                    Element e1 = lookup.getElement(e);
                    NodeInfo nl = lookup.getNodeInfo(e.source());
                    NodeInfo nr = lookup.getNodeInfo(e.target());
                    Point p3 = null;
                    Point p2 = null;
                    Node nl2 = e.source();
                    Node nr2 = e.target();
                    // For element type 3, the anchor edge is used directly. Without an anchor, the
                    // edge is searched first among the in-edges of e's source and then among the
                    // out-edges of e's target; the match is the edge whose element's source and
                    // target keys equal the keys of e's end nodes.
                    if (e1.getType() == 3) {
                        Edge e2 = e1.getAnchor();
                        if (e2 == null) {
                            // look for the edge whose end keys match the end nodes
                            Edge e3 = e.source().firstInEdge();
                            Element e4 = null;
                            if (e3 != null) {
                                e2 = lookup.getElement(e3).getAnchor();
                                e4 = lookup.getElement(e2);
                            }
                            while (e3 != null) {
                                if (nl.getKey().equals(e4.getSourceKey()) && nr.getKey().equals(e4.getTargetKey())) {
                                    break;
                                }

                                e3 = e3.nextInEdge();
                                if (e3 != null) {
                                    e2 = lookup.getElement(e3).getAnchor();
                                    e4 = lookup.getElement(e2);
                                }
                            }

                            if (e3 == null) {
                                e3 = e.target().firstOutEdge();
                                e2 = lookup.getElement(e3).getAnchor();
                                e4 = lookup.getElement(e2);
                                while (e3 != null) {
                                    if (nl.getKey().equals(e4.getSourceKey()) && nr.getKey().equals(e4.getTargetKey())) {
                                        break;
                                    }

                                    e3 = e3.nextOutEdge();
                                    e2 = lookup.getElement(e3).getAnchor();
                                    e4 = lookup.getElement(e2);
                                }
                            }
                        }

                        nl2 = e.source();
                        nr2 = e.target();
                        e = e2;
                        p3 = graph.getSourcePoint(e);
                        p2 = graph.getTargetPoint(e);
                    } else {
                        // Otherwise an end node of type 6 or 7 makes the route follow e's anchor
                        // and take its start or end point from it. e can be replaced twice when
                        // both ends qualify.
                        if (nl.getType() == 6 || nl.getType() == 7) {
                            nl2 = e.source();
                            e = lookup.getElement(e).getAnchor();
                            nr2 = e.target();
                            p3 = graph.getSourcePoint(e);
                        }

                        if (nr.getType() == 6 || nr.getType() == 7) {
                            nr2 = e.target();
                            e = lookup.getElement(e).getAnchor();
                            nl2 = e.source();
                            p2 = graph.getTargetPoint(e);
                        }
                    }

                    EdgeList2 chain = graph.getEdgePointList(e);
                    Edge e2;
                    // Without a known start, the walk follows the first in-edge of each node
                    // upstream from r until it reaches an edge leaving nl2. If that walk runs out,
                    // no start point is added.
                    if (p3 != null) {
                        chain.addFirst(p3);
                    } else {
                        // walk back along incoming edges up to the source node
                        e2 = r.firstInEdge();
                        while (e2 != null && e2.source() != nl2) {
                            e2 = e2.source().firstInEdge();
                        }

                        if (e2 != null) {
                            chain.addFirst(graph.getSourcePoint(e2));
                        }
                    }

                    // Same rule downstream: first out-edges are followed until an edge entering
                    // nr2 is reached.
                    if (p2 != null) {
                        chain.addLast(p2);
                    } else {
                        // walk forward along outgoing edges up to the target node
                        e2 = r.firstOutEdge();
                        while (e2 != null && e2.target() != nr2) {
                            e2 = e2.target().firstOutEdge();
                        }

                        if (e2 != null) {
                            chain.addLast(graph.getTargetPoint(e2));
                        }
                    }

                    // Unlike types 6 and 7, the bounds here are this layer's own top and bottom.
                    double x1 = interpolateAt(chain, low[i], high[i], p);
                    graph.setPosition(r, x1, p);
                } else if (nodeType == 12) {
                    // Type 12 goes to the left edge of its group's bounds and type 13 to the right
                    // edge; any other type keeps its position.
                    double x1 = this.layout.getGroupInfo(n.getGroup()).bounds.x;
                    graph.setPosition(r, x1, p);
                } else if (nodeType == 13) {
                    GroupInfo b = this.layout.getGroupInfo(n.getGroup());
                    graph.setPosition(r, b.bounds.x + b.bounds.width, p);
                }
            }
        }

        // nodes are ordered by their x coordinate
        SpatialList spl = new SpatialList();
        // The comparator captures graph through an instance initializer and orders nodes by their
        // current x, ascending, so it depends on all the x values set above.
        spl.setComparator(new Comparator() {
            private final GraphLayoutBase layoutGraph;

            {
                this.layoutGraph = graph;
            }

            public int compare(Object o1, Object o2) {
                return Double.compare(this.layoutGraph.getX((Node) o1), this.layoutGraph.getX((Node) o2));
            }
        });
        spl.solve(graph, segments, lookup, context);
        // The group layout is updated only after the spatial pass has run.
        this.layout.update(segments);
    }

    /**
     * Returns the x at height pos along a polyline, using low and high to narrow the inner points
     * that can start the piece. A chain of one or two points is treated as a single straight piece
     * from its first to its last point, and a flat piece gives the mean x.
     */
    private static final double interpolateAt(EdgeList2 chain, double low, double high, double pos) {
        if (chain.size() < 3) {
            Point p1 = (Point) chain.first();
            Point p2 = (Point) chain.last();
            if (p2.y != p1.y) {
                return p1.x + (p2.x - p1.x) * ((pos - p1.y) / (p2.y - p1.y));
            }
            return (p1.x + p2.x) * 0.5D;
        }

        // first inner point that is not above low
        ListCell before = chain.firstCell().succ();
        // The walk stops at the last cell at most, so before always refers to a real cell.
        while (before.succ() != null && ((Point) before.getInfo()).y < low) {
            before = before.succ();
        }

        // last inner point that is not below high
        ListCell end = chain.lastCell().pred();
        // end is used only to detect the case where the narrowed range has shrunk to a single
        // point.
        while (end.pred() != null && ((Point) end.getInfo()).y > high) {
            end = end.pred();
        }

        // When the narrowed range collapses to one point, that point's x is returned.
        if (end == before) {
            return ((Point) before.getInfo()).x;
        }

        // The search for pos starts one point before before, so the piece leading into the low
        // bound is still usable. Example: with ys 0, 10, 20, 30, xs 0, 4, 8, 10, low 5, high 25
        // and pos 15, before is the y10 point and end is the y20 point. after stops at y20, giving
        // 4 + 4 * (5 / 10) = 6.
        ListCell after = before.pred();
        while (after.succ() != null && ((Point) after.getInfo()).y < pos) {
            after = after.succ();
        }

        // after lacks a predecessor only when the first point already lies at or below pos; in
        // that case its own x is returned.
        if (after.pred() != null) {
            Point p1 = (Point) after.pred().getInfo();
            Point p2 = (Point) after.getInfo();
            if (p1.y != p2.y) {
                return p1.x + (p2.x - p1.x) * ((pos - p1.y) / (p2.y - p1.y));
            }
            return (p1.x + p2.x) * 0.5D;
        }

        return ((Point) after.getInfo()).x;
    }
}
