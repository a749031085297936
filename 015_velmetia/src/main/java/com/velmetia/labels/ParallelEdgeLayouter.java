/*
 * Collapses parallel edges so that a core layouter sees only one representative edge per node
 * pair, then fans the hidden duplicates out alongside that representative. doLayout fills
 * edgeGroups with a map from each representative to the list of its duplicates, hides those
 * duplicates and stacks them in pendingEdges, runs the core layout, unhides them, and passes each
 * group to OrthogonalRouter.routeParallelEdges. The spacing it passes is capped by minDistance
 * and, in adaptive mode, by the room the end nodes leave. canLayout wraps the core check in the
 * same hide and unhide steps. edgeGroups is shared by grouping and routing and is only valid
 * between createEdgeMap and disposeEdgeMap.
 */
package com.velmetia.labels;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.geometry.Ray;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Path;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.geometry.LineSegment;
import com.velmetia.obf.geometry.Vec;

import java.util.Comparator;

public class ParallelEdgeLayouter extends AbstractLayouter {

    private static final double EPSILON = 0.001d;
    /**
     * When this data provider is present, only edges whose boolean value is true take part in
     * grouping. Without it, every considered edge does.
     */
    public static final Object SCOPE_KEY = "y.layout.ParallelEdgeLayouter.SCOPE_DPKEY";
    /**
     * When present, edges whose boolean value is true are sorted first at each node, so they
     * become the representatives that stay visible.
     */
    public static final Object MASTER_EDGE_KEY = "y.layout.ParallelEdgeLayouter.MASTER_EDGE_DPKEY";
    /**
     * Stack of edges hidden by groupParallelEdges. removePendingEdges pops and unhides all of
     * them, leaving it empty for the next run.
     */
    protected EdgeList pendingEdges;
    /**
     * Maps a representative edge to the EdgeList of its hidden parallels. Every other edge maps to
     * null.
     */
    public EdgeMap edgeGroups;
    /**
     * Upper bound on the spacing between parallel edges. It is floored before use and defaults to
     * 10.
     */
    protected double minDistance;
    /**
     * When true, each node offers only its out-edges, self-loops included. Opposite edges u->v and
     * v->u are then never grouped, because each is seen from a different node.
     */
    boolean includeDummyEdges = false;
    private boolean alternateSides = false;
    /**
     * spacing, ratio and centered are only forwarded to OrthogonalRouter.routeParallelEdges.
     */
    private double spacing = 20.0d;
    private double ratio = 0.1d;
    private boolean centered = true;
    private boolean adaptive = true;

    public ParallelEdgeLayouter(LayoutStage layoutStage) {
        this();
        setCoreLayouter(layoutStage);
    }

    public ParallelEdgeLayouter() {
        this.pendingEdges = new EdgeList();
        this.minDistance = 10.0d;
    }

    public boolean isIncludeDummyEdges() {
        return this.includeDummyEdges;
    }

    public void setIncludeDummyEdges(boolean includeDummyEdges) {
        this.includeDummyEdges = includeDummyEdges;
    }

    public boolean isAdaptive() {
        return this.adaptive;
    }

    public void setAdaptive(boolean adaptive) {
        this.adaptive = adaptive;
    }

    public void setMinDistance(double minDistance) {
        this.minDistance = minDistance;
    }

    public double getMinDistance() {
        return this.minDistance;
    }

    /**
     * The order matters. Grouping precedes the core layout so it lays out one edge per pair.
     * Unhiding precedes routing so that the duplicates are back in the graph when their points are
     * set.
     */
    public void doLayout(GraphLayoutBase layoutGraph) {
        this.edgeGroups = layoutGraph.createEdgeMap();
        groupParallelEdges(layoutGraph);
        doLayoutCore(layoutGraph);
        removePendingEdges(layoutGraph);
        routeParallelGroups(layoutGraph, this.edgeGroups);
        layoutGraph.disposeEdgeMap(this.edgeGroups);
    }

    /**
     * With no core layouter this answers true without touching the graph. Otherwise the hidden
     * edges are restored before returning, leaving the graph as it was.
     */
    public boolean canLayout(GraphLayoutBase layoutGraph) {
        if (getCoreLayouter() == null) {
            return true;
        }
        this.edgeGroups = layoutGraph.createEdgeMap();
        groupParallelEdges(layoutGraph);
        boolean canLayout = canLayoutCore(layoutGraph);
        removePendingEdges(layoutGraph);
        layoutGraph.disposeEdgeMap(this.edgeGroups);
        return canLayout;
    }

    /**
     * Visits each representative that owns a group and picks a spacing. When adaptive is off or
     * alternateSides is on, floor(minDistance) is used directly. Otherwise self-loops are limited
     * by node size, and other edges by the corridor that the node sides leave around the edge
     * line.
     */
    protected void routeParallelGroups(GraphLayoutBase layoutGraph, EdgeMap edgeMap) {
        int sentinel = GraphLayoutBase.sentinel;
        EdgeCursor edgeCursor = layoutGraph.edges();
        while (edgeCursor.ok()) {
            Edge edge = edgeCursor.edge();
            if (edgeMap.get(edge) != null) {
                EdgeList edgeList = (EdgeList) edgeMap.get(edge);
                double distance = this.minDistance;
                if (!this.adaptive || this.alternateSides) {
                    if (edge.isSelfLoop()) {
                        // Self-loops are always routed without alternating sides.
                        OrthogonalRouter.routeParallelEdges(layoutGraph, edge, edgeList, Math.floor(distance), this.centered, false, this.spacing, this.ratio);
                        if (sentinel != 0) {
                            OrthogonalRouter.routeParallelEdges(layoutGraph, edge, edgeList, Math.floor(distance), this.centered, this.alternateSides, this.spacing, this.ratio);
                        }
                    } else {
                        OrthogonalRouter.routeParallelEdges(layoutGraph, edge, edgeList, Math.floor(distance), this.centered, this.alternateSides, this.spacing, this.ratio);
                    }
                } else if (edge.isSelfLoop()) {
                    // Example: a 40 by 60 node with 2 hidden loops gives size 3 and 40*0.5/4 = 5.
                    // Since min(5, 10) = 5, the spacing is 5.
                    int size = edgeList.size() + 1;
                    Rectangle2 bounds = layoutGraph.getRectangle(edge.source());
                    OrthogonalRouter.routeParallelEdges(layoutGraph, edge, edgeList, Math.floor(Math.min(Math.min(bounds.getWidth(), bounds.getHeight()) * 0.5d / (size + 1), this.minDistance)), this.centered, false, this.spacing, this.ratio);
                } else if (layoutGraph.getPoints(edge).isEmpty()) {
                    // straight edge: the group has to fit between the two innermost side rays of both end nodes
                    Vec direction = new Vec(layoutGraph.getSourcePoint(edge), layoutGraph.getTargetPoint(edge));
                    EdgeList2 rays = getExtremeSideRays(layoutGraph.getRectangle(edge.source()), direction);
                    rays.append(getExtremeSideRays(layoutGraph.getRectangle(edge.target()), direction));
                    rays.sort(new PositionComparator());
                    // The four rays, two per end node, are sorted by offset. Indices 1 and 2 are
                    // the inner pair, which bound the corridor both nodes share.
                    Ray line = (Ray) rays.get(1);
                    Ray line2 = (Ray) rays.get(2);
                    Ray line3 = new Ray(layoutGraph.getSourcePoint(edge), direction);
                    // Doubles the smaller gap from the edge line to the inner rays and splits it
                    // over group size + 2. Example: gaps 12 and 8 with 3 hidden edges give 2*8/5 =
                    // 3.2. Against a minDistance of 10 that floors to 3.
                    OrthogonalRouter.routeParallelEdges(layoutGraph, edge, edgeList, Math.floor(Math.min(2.0d * Math.min(distanceAlongDirection(line, line3, direction), distanceAlongDirection(line2, line3, direction)) / (edgeList.size() + 2), distance)), this.centered, this.alternateSides, this.spacing, this.ratio);
                    // Pulls each routed edge's ends back onto an axis through the node center.
                    adjustEdgeEnds(edgeList, edge.source(), line, line2, layoutGraph);
                    adjustEdgeEnds(edgeList, edge.target(), line, line2, layoutGraph);
                } else {
                    Path path = layoutGraph.getPath(edge);
                    // Bent edge: the room is measured separately along the first segment at the
                    // source and the final segment at the target. The smaller value, capped by
                    // minDistance, wins.
                    Vec sourceDirection = path.getSegment(0).getDirection();
                    EdgeList2 sourceRays = getExtremeSideRays(layoutGraph.getRectangle(edge.source()), sourceDirection);
                    Ray line4 = new Ray(layoutGraph.getSourcePoint(edge), sourceDirection);
                    // The outermost side rays bound the node across the leaving direction. The
                    // doubled nearer gap keeps the group within the node's extent on both sides.
                    double sourceSpan = 2.0d * Math.min(distanceAlongDirection((Ray) sourceRays.first(), line4, sourceDirection), distanceAlongDirection((Ray) sourceRays.last(), line4, sourceDirection));
                    double sourceDistance = sourceSpan / (edgeList.size() + 2);
                    // At the target the spacing is likewise limited by twice the nearer gap, as
                    // at the source.
                    Vec targetDirection = path.getSegment(path.length() - 2).getDirection();
                    EdgeList2 targetRays = getExtremeSideRays(layoutGraph.getRectangle(edge.target()), targetDirection);
                    Ray line5 = new Ray(layoutGraph.getTargetPoint(edge), targetDirection);
                    double targetDistance = 2.0d * Math.min(distanceAlongDirection((Ray) targetRays.first(), line5, targetDirection), distanceAlongDirection((Ray) targetRays.last(), line5, targetDirection)) / (edgeList.size() + 2);
                    OrthogonalRouter.routeParallelEdges(layoutGraph, edge, edgeList, Math.floor(Math.min(Math.min(sourceDistance, targetDistance), distance)), this.centered, this.alternateSides, this.spacing, this.ratio);
                    adjustEdgeEnds(edgeList, edge.source(), (Ray) sourceRays.first(), (Ray) sourceRays.last(), layoutGraph);
                    adjustEdgeEnds(edgeList, edge.target(), (Ray) targetRays.first(), (Ray) targetRays.last(), layoutGraph);
                }
            }
            edgeCursor.next();
            if (sentinel != 0) {
                return;
            }
        }
    }

    /**
     * For each edge in the group, extends its end segment at this node as a ray. It intersects
     * that ray with a horizontal or vertical line through the node center, and sets the crossing
     * as the port at whichever end touches the node. The representative is not in the list and
     * keeps its ports.
     */
    private void adjustEdgeEnds(EdgeList edgeList, Node node, Ray line, Ray line2, GraphLayoutBase layoutGraph) {
        int sentinel = GraphLayoutBase.sentinel;
        Rectangle2 bounds = layoutGraph.getRectangle(node);
        Point center = layoutGraph.getCenter(node);
        // The horizontal axis is used only when both bounding rays cross the node's horizontal
        // center line inside its bounds. Otherwise the vertical axis is used.
        boolean canRouteHorizontally = canRouteHorizontally(bounds, line, line2);
        EdgeCursor edgeCursor = edgeList.edges();
        while (edgeCursor.ok()) {
            Edge edge = edgeCursor.edge();
            Path path = layoutGraph.getPath(edge);
            // The source end uses the first segment. Any other edge is treated as ending at the
            // node and uses the segment at index path.length() - 2.
            LineSegment segment = edge.source() == node ? path.getSegment(0) : path.getSegment(path.length() - 2);
            Ray line3 = new Ray(segment.getStart(), segment.getDirection());
            Point port = canRouteHorizontally ? Ray.intersection(new Ray(center, new Vec(1.0d, 0.0d)), line3) : Ray.intersection(new Ray(center, new Vec(0.0d, 1.0d)), line3);
            if (edge.source() == node) {
                layoutGraph.setSourcePoint(edge, port);
                if (sentinel != 0) {
                    layoutGraph.setTargetPoint(edge, port);
                }
            } else {
                layoutGraph.setTargetPoint(edge, port);
            }
            edgeCursor.next();
            if (sentinel != 0) {
                return;
            }
        }
    }

    /**
     * Intersects a horizontal line at the vertical center of the bounds with both rays. A null
     * crossing from the first ray yields false. Otherwise both crossings must lie within the
     * bounds.
     */
    private boolean canRouteHorizontally(Rectangle2 bounds, Ray line, Ray line2) {
        double centerY = bounds.getY() + (bounds.getHeight() * 0.5d);
        Ray line3 = new Ray(new Point(0.0d, centerY), new Vec(1.0d, 0.0d));
        Point crossing = Ray.intersection(line3, line);
        if (crossing == null) {
            return false;
        }
        return containsPoint(bounds, crossing) && containsPoint(bounds, Ray.intersection(line3, line2));
    }

    private static boolean containsPoint(Rectangle2 bounds, Point point) {
        // Inclusive test with a 0.001 tolerance on every side, so crossings exactly on the border
        // count as inside.
        return point.getX() + 0.001d >= bounds.getX() && point.getX() - bounds.getX() <= bounds.getWidth() + 0.001d && point.getY() + 0.001d >= bounds.getY() && point.getY() - bounds.getY() <= bounds.getHeight() + 0.001d;
    }

    /**
     * Crosses both rays with a line through the origin along Vec.orthogonal(vector) and returns
     * the distance between the two crossings. If either crossing is missing it returns 0, and
     * callers then compute a spacing of 0.
     */
    private static double distanceAlongDirection(Ray line, Ray line2, Vec vector) {
        Ray line3 = new Ray(new Point(0.0d, 0.0d), Vec.orthogonal(vector));
        Point crossing = Ray.intersection(line, line3);
        Point crossing2 = Ray.intersection(line2, line3);
        if (crossing == null || crossing2 == null) {
            return 0.0d;
        }
        return Point.distance(crossing, crossing2);
    }

    // Rays in the given direction through the side midpoints of the bounds; only the outermost two are returned.
    private static EdgeList2 getExtremeSideRays(Rectangle2 bounds, Vec vector) {
        // The four points are the midpoints of the top, left, bottom and right sides.
        // PositionComparator orders their rays by Ray.getOffset, so the result holds exactly two
        // rays: lowest offset first, highest last.
        Point point = new Point(bounds.getX() + (0.5d * bounds.getWidth()), bounds.getY());
        Point point2 = new Point(bounds.getX(), bounds.getY() + (0.5d * bounds.getHeight()));
        Point point3 = new Point(bounds.getX() + (0.5d * bounds.getWidth()), bounds.getY() + bounds.getHeight());
        Point point4 = new Point(bounds.getX() + bounds.getWidth(), bounds.getY() + (0.5d * bounds.getHeight()));
        EdgeList2 sortedRays = new EdgeList2();
        sortedRays.add(new Ray(point, vector));
        sortedRays.add(new Ray(point2, vector));
        sortedRays.add(new Ray(point4, vector));
        sortedRays.add(new Ray(point3, vector));
        sortedRays.sort(new PositionComparator());
        EdgeList2 extremeRays = new EdgeList2();
        extremeRays.add(sortedRays.first());
        extremeRays.add(sortedRays.last());
        return extremeRays;
    }

    /**
     * Out-edges plus incoming edges that are not self-loops. A self-loop appears once through the
     * out-edges instead of twice. Opposite directions between the same nodes are both gathered, so
     * they can share a group.
     */
    private EdgeList collectRealEdges(Node node) {
        int sentinel = GraphLayoutBase.sentinel;
        EdgeList edgeList = new EdgeList(node.outEdges());
        EdgeCursor edgeCursor = node.inEdges();
        while (edgeCursor.ok()) {
            Edge edge = edgeCursor.edge();
            if (!edge.isSelfLoop()) {
                edgeList.add(edge);
            }
            edgeCursor.next();
            if (sentinel != 0) {
                break;
            }
        }
        return edgeList;
    }

    /**
     * Per node, firstEdgeByOpposite remembers the first considered edge to each neighbor. Later
     * edges to that neighbor join its group and are hidden. Hidden edges drop out of the
     * neighbor's own edge list, so each pair is grouped only once, from the first endpoint
     * visited.
     */
    protected void groupParallelEdges(Graph graph) {
        int sentinel = GraphLayoutBase.sentinel;
        NodeMap firstEdgeByOpposite = graph.createNodeMap();
        DataMap2 scope = graph.getDataProvider(SCOPE_KEY);
        DataMap2 masterEdges = graph.getDataProvider(MASTER_EDGE_KEY);
        NodeCursor nodeCursor = graph.nodes();
        while (nodeCursor.ok()) {
            Node node = nodeCursor.node();
            if (sentinel != 0) {
                return;
            }
            EdgeList edges = this.includeDummyEdges ? new EdgeList(node.outEdges()) : collectRealEdges(node);
            if (masterEdges != null) {
                // Edges marked true come first. Example: with edges a (false) and b (true) to the
                // same neighbor, b becomes the representative and a is hidden.
                edges.sort(new EdgeScopeComparator(masterEdges));
            }
            EdgeCursor edgeCursor = edges.edges();
            while (edgeCursor.ok()) {
                Edge edge = edgeCursor.edge();
                if (scope == null || scope.getBool(edge)) {
                    Node opposite = edge.opposite(node);
                    Edge representative = (Edge) firstEdgeByOpposite.get(opposite);
                    // An edge already stored as the representative is skipped, so it never lands
                    // in its own group.
                    if (representative != edge) {
                        if (representative == null) {
                            firstEdgeByOpposite.set(opposite, edge);
                        } else {
                            // further edges to the same node are hidden and routed alongside the first one later
                            if (this.edgeGroups.get(representative) == null) {
                                this.edgeGroups.set(representative, new EdgeList());
                            }
                            ((EdgeList) this.edgeGroups.get(representative)).add(edge);
                            this.pendingEdges.push(edge);
                            graph.hideEdge(edge);
                        }
                    }
                }
                edgeCursor.next();
                if (sentinel != 0) {
                    break;
                }
            }
            // Clears the entries for this node's neighbors so the map starts empty for the next
            // node. Hidden duplicates share their representative's neighbor, so the visible edges
            // cover every entry that was set.
            EdgeCursor adjacentCursor = node.edges();
            while (adjacentCursor.ok()) {
                firstEdgeByOpposite.set(adjacentCursor.edge().opposite(node), null);
                adjacentCursor.next();
                if (sentinel != 0) {
                    break;
                }
            }
            nodeCursor.next();
        }
        graph.disposeNodeMap(firstEdgeByOpposite);
    }

    private void removePendingEdges(Graph graph) {
        int sentinel = GraphLayoutBase.sentinel;
        while (!this.pendingEdges.isEmpty()) {
            // Pops in reverse order of hiding.
            graph.unhideEdge(this.pendingEdges.popEdge());
            if (sentinel != 0) {
                return;
            }
        }
    }

    public boolean isAlternateSides() {
        return this.alternateSides;
    }

    public void setAlternateSides(boolean alternateSides) {
        this.alternateSides = alternateSides;
    }

    public double getSpacing() {
        return this.spacing;
    }

    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    public double getRatio() {
        return this.ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public boolean isCentered() {
        return this.centered;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    /**
     * Orders edges marked true before edges marked false. Edges with equal marks compare as 0.
     */
    private static class EdgeScopeComparator implements Comparator {
        final DataMap2 scope;

        private EdgeScopeComparator(DataMap2 dataMap2) {
            this.scope = dataMap2;
        }

        @Override // java.util.Comparator
        public int compare(Object o1, Object o2) {
            // Returns -1 only when o1 is true and o2 false, and 1 only when o2 is true and o1
            // false.
            if (this.scope.getBool(o1) && !this.scope.getBool(o2)) {
                return -1;
            }
            if (this.scope.getBool(o1) || !this.scope.getBool(o2)) {
                return 0;
            }
            return 1;
        }
    }

    /**
     * Orders rays by ascending Ray.getOffset. Equal offsets compare as 0.
     */
    static class PositionComparator implements Comparator {
        PositionComparator() {
        }

        @Override // java.util.Comparator
        public int compare(Object o1, Object o2) {
            Ray line = (Ray) o1;
            Ray line2 = (Ray) o2;
            if (line.getOffset() < line2.getOffset()) {
                return -1;
            }
            if (line.getOffset() > line2.getOffset()) {
                return 1;
            }
            return 0;
        }
    }
}
