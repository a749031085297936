/*
 * Builds a planar split graph in which each original node whose degree() is above four becomes a
 * ring of new nodes, one per out edge, enclosing a face; every other node becomes a single dummy
 * node. It then carries the coordinates computed for that split graph back to the original graph.
 * setGraph must be called before layout. assignCoordinates must come after layout and after the
 * split graph has coordinates, because it reads centers and paths from edgeFactory. nodeData
 * carries per-node state across these steps: it first holds a dummy node or a ring edge, then a
 * face for large nodes. The mode chooses whether nodes are sized to the bounding box of their
 * points or centered as small squares.
 */
package com.velmetia.layout.orthogonal;

import com.velmetia.obf.edgelabel.EdgeLabelLayouter;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Path;
import com.velmetia.obf.graph.Cursor;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.IntegerList;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.graph.ObjectList;
import com.velmetia.labels.MappedGraph;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.planar.ExtendedPlanarInformation;
import com.velmetia.obf.planar.Face;
import com.velmetia.obf.planar.FaceCursor;
import com.velmetia.obf.planar.FaceMap;
import com.velmetia.obf.planar.PlanarInformation;
import com.velmetia.obf.util.ComparisonUtil;
import com.velmetia.obf.util.ArrayWrappers;

import java.util.Comparator;
import java.util.List;

/**
 * Builds a split graph in which nodes of degree greater than four are replaced by faces,
 * and maps the coordinates computed for the split graph back to the original graph.
 */
public class FaceSplitter implements EdgeLabelLayouter {
    /**
     * Mode in which each node is sized to the bounding box of its split-graph points plus half the
     * gap, and edge ends are placed at absolute split-node centers.
     */
    public final static short MODE_LEFT = 0;
    /**
     * Mode in which each node becomes a square of half the gap centered on a median point, and
     * edge ports sit at the node center.
     */
    public final static short MODE_RIGHT = 1;
    private GraphLayoutBase graph;
    /**
     * Created anew by each layout call; stays null until then.
     */
    private ExtendedPlanarInformation splitGraph;
    private PlanarInformation sourceGraph;
    private short mode;
    /**
     * Graph that owns the split nodes and edges and later holds their coordinates and paths.
     */
    private GraphLayoutBase edgeFactory;
    /**
     * Maps each original edge to its image edge in the split graph, which runs between the edge's
     * two end split nodes.
     */
    private EdgeMap edgeMap;
    /**
     * Source and target split node of each original edge: the shared dummy for a small node, or
     * the edge's own ring node for a large one.
     */
    private EdgeMap edgeSourceNodes;
    private EdgeMap edgeTargetNodes;
    /**
     * Per original node: the dummy node for degree() up to four; for larger nodes, first a ring
     * edge and, after face calculation, the face that edge borders.
     */
    private NodeMap nodeData;
    /**
     * Gap used to size nodes in both modes.
     */
    private int gap;

    /**
     * Takes the planar information and its graph, which must be a GraphLayoutBase, as the source
     * for layout.
     */
    public void setGraph(ExtendedPlanarInformation graph) {
        this.graph = (GraphLayoutBase) graph.getGraph();
        this.sourceGraph = graph;
    }

    public void setMode(short mode) {
        this.mode = mode;
    }

    public void setGap(int i) {
        this.gap = i;
    }

    public ExtendedPlanarInformation getSplitGraph() {
        return this.splitGraph;
    }

    public void layout() {
        // A set cancellation flag, read once here, makes the loops below exit early.
        boolean z = OrthogonalRingLayouter.cancelled;
        // Remembers an edge of the original outer face so that the outer face of the split graph
        // can be chosen from its image.
        Edge start = this.sourceGraph.getOuterFace().edges().edge();
        this.edgeFactory = new MappedGraph();
        this.splitGraph = new ExtendedPlanarInformation(this.edgeFactory);
        // Maps are arrays sized to the current node and edge counts of the original graph.
        nodeData = ArrayWrappers.newNodeMap(new Object[this.graph.nodeCount()]);
        this.edgeMap = (EdgeMap) ArrayWrappers.wrap(new Object[this.graph.edgeCount()]);
        NodeCursor nodeCursor = this.graph.nodes();
        while (true) {
            if (nodeCursor.ok()) {
                Node node = nodeCursor.node();
                if (z) {
                    break;
                }
                // nodes of small degree are represented by a single dummy node
                if (node.degree() < 5) {
                    Node dummy = this.edgeFactory.createNode();
                    this.nodeData.set(node, dummy);
                }
                nodeCursor.next();
                if (!z) {
                    continue;
                }
            }
            // Dummy nodes must exist before fillEdgeMaps, because getEdgeNode reads them from
            // nodeData.
            this.edgeSourceNodes = (EdgeMap) ArrayWrappers.wrap(new Object[this.graph.edgeCount()]);
            this.edgeTargetNodes = (EdgeMap) ArrayWrappers.wrap(new Object[this.graph.edgeCount()]);
            fillEdgeMaps(this.edgeSourceNodes, this.edgeTargetNodes);
            break;
        }
        NodeCursor nodeCursor2 = this.graph.nodes();
        while (true) {
            int i = nodeCursor2.ok() ? 1 : 0;
            nodeLoop:
            while (true) {
                if (i != 0) {
                    // For each node with edges, walks its out edges cyclically from the one after
                    // the first and ends back at the first, so consecutive edges are linked.
                    Node node2 = nodeCursor2.node();
                    if (node2.degree() != 0) {
                        EdgeCursor outEdges = node2.outEdges();
                        Edge gfirst = outEdges.edge();
                        // source is the split node of the previous edge in cyclic order; it starts
                        // with the first edge's node.
                        Node source = (Node) this.edgeSourceNodes.get(gfirst);
                        outEdges.cyclicNext();
                        do {
                            if (!outEdges.ok()) {
                                break;
                            }
                            Edge e = outEdges.edge();
                            Node target = (Node) this.edgeSourceNodes.get(e);
                            Node oppositeTarget = (Node) this.edgeTargetNodes.get(e);
                            // For a small node both ends are the same dummy, so connectNodes
                            // returns null; for a large node this adds one ring edge between
                            // neighbouring per-edge nodes.
                            Edge thisEdge = connectNodes(source, target);
                            i = node2.degree();
                            if (z) {
                                continue nodeLoop;
                            }
                            // Any ring edge is enough to find the node's face later, so the last
                            // one returned is kept.
                            if (i > 4) {
                                this.nodeData.set(node2, thisEdge);
                            }
                            source = (Node) this.edgeSourceNodes.get(e);
                            // The image edge runs from this edge's own split node to the split
                            // node of its reverse edge's source.
                            Edge oppositeEdge = this.edgeFactory.createEdge(target, oppositeTarget);
                            this.edgeMap.set(e, oppositeEdge);
                            // Stopping only after handling the first edge again closes the ring:
                            // the last ring node is joined back to the first.
                            if (e == gfirst) {
                                break;
                            }
                            outEdges.cyclicNext();
                        } while (!z);
                    }
                    nodeCursor2.next();
                    if (!z) {
                        break;
                    }
                }
                // Image edges inherit their original or inserted status and their reverse pairing
                // from the source planar information.
                EdgeCursor e1 = this.graph.edges();
                while (true) {
                    if (e1.ok()) {
                        Edge e = e1.edge();
                        if (z) {
                            break;
                        }
                        if (!this.sourceGraph.isInsertedEdge(e)) {
                            this.splitGraph.markAsOriginalEdge((Edge) this.edgeMap.get(e));
                        } else {
                            this.splitGraph.markAsInsertedEdge((Edge) this.edgeMap.get(e));
                            if (z) {
                                this.splitGraph.markAsOriginalEdge((Edge) this.edgeMap.get(e));
                            }
                        }
                        Edge opposite = this.sourceGraph.getReverse(e);
                        this.splitGraph.setReverse((Edge) this.edgeMap.get(e), (Edge) this.edgeMap.get(opposite));
                        e1.next();
                        if (!z) {
                            continue;
                        }
                    }
                    break;
                }
                // Flags which split-graph faces stand for original nodes; it is published on
                // edgeFactory under a fixed key for use by other code.
                FaceMap nodeFaces = this.splitGraph.createFaceMap();
                this.edgeFactory.addDataProvider("y.layout.orthogonal.general.NodeSplitter.NODE_FACES", nodeFaces);
                try {
                    // Faces depend on the reverse pairs and edge order set above, so this must
                    // come after both.
                    this.splitGraph.calcFaces();
                    Edge sf = (Edge) this.edgeMap.get(start);
                    this.splitGraph.setOuterFace(this.splitGraph.getFace(sf));
                    FaceCursor faceIt2 = this.splitGraph.faces();
                    while (true) {
                        if (faceIt2.ok()) {
                            Face currentFace = faceIt2.face();
                            // Every face starts unflagged, so only node faces found below are
                            // marked true.
                            nodeFaces.setBool(currentFace, false);
                            faceIt2.next();
                            if (z) {
                                break;
                            }
                            if (!z) {
                                continue;
                            }
                        }
                        NodeCursor nodeCursor3 = this.graph.nodes();
                        do {
                            if (!nodeCursor3.ok()) {
                                break;
                            }
                            Node node3 = nodeCursor3.node();
                            if (z) {
                                break;
                            }
                            // Replaces the stored ring edge by the face it borders. Because the
                            // ring is created with each reverse edge referencing an existing out
                            // edge, this is taken as the ring's inner face.
                            if (node3.degree() > 4) {
                                Edge dummyEdge = (Edge) this.nodeData.get(node3);
                                Face nodeFace = this.splitGraph.getFace(dummyEdge);
                                this.nodeData.set(node3, nodeFace);
                                nodeFaces.setBool(nodeFace, true);
                            }
                            nodeCursor3.next();
                        } while (!z);
                        break;
                    }
                } catch (Exception exc) {
                    // Any failure while computing faces is printed and rethrown unchecked, so
                    // layout never returns with partial faces.
                    System.err.println("Internal Error in Face calculation !");
                    exc.printStackTrace(System.err);
                    throw new RuntimeException("Internal Error in Face calculation !", exc);
                }
                // Inside each node face, every face edge is marked original and its reverse
                // inserted, overriding the marks set above.
                Cursor it = this.splitGraph.faces();
                while (it.ok()) {
                    Face face = (Face) it.current();
                    faceDone:
                    {
                        if (nodeFaces.getBool(face)) {
                            EdgeCursor edges2 = face.edges();
                            do {
                                if (!edges2.ok()) {
                                    break;
                                }
                                Edge edge2 = edges2.edge();
                                this.splitGraph.markAsInsertedEdge(this.splitGraph.getReverse(edge2));
                                this.splitGraph.markAsOriginalEdge(edge2);
                                edges2.next();
                                if (z) {
                                    break faceDone;
                                }
                            } while (!z);
                        }
                        it.next();
                    }
                    if (z) {
                        break;
                    }
                }
                return;
            }
        }
    }

    // Connects two split nodes by an edge and its reverse edge.
    private Edge connectNodes(Node node1, Node node2) {
        // Equal nodes mean both edges come from the same small node's dummy, so no ring edge is
        // needed.
        if (node1.equals(node2)) {
            return null;
        }
        // The forward edge is made plainly. The reverse edge is created with reference to an
        // existing out edge of node2 when there is one, which fixes its position in node2's edge
        // order.
        Edge newEdge = this.edgeFactory.createEdge(node1, node2);
        Edge newAdjacentEdge;
        EdgeCursor outEdges = node2.outEdges();
        if (!outEdges.ok()) {
            newAdjacentEdge = this.edgeFactory.createEdge(node2, node1);
            if (OrthogonalRingLayouter.cancelled) {
                outEdges.next();
                newAdjacentEdge = this.edgeFactory.createEdge(node2, outEdges.edge(), node1, null, 1, 0);
            }
        } else {
            // When node2 already has out edges, the reverse edge is created with reference to an
            // existing out edge of node2 rather than by the plain two-node call: after the first
            // one.
            newAdjacentEdge = this.edgeFactory.createEdge(node2, outEdges.edge(), node1, null, 0, 0);
        }
        // Pairing the two edges lets face calculation treat them as the two sides of one
        // undirected edge.
        this.splitGraph.setReverse(newEdge, newAdjacentEdge);
        // The returned node2-to-node1 edge is the one stored in nodeData for large nodes.
        return newAdjacentEdge;
    }

    /**
     * First pass: gives every out edge its source split node. Second pass: derives each edge's
     * target split node as the source split node of its reverse edge, and the reverse's as this
     * edge's, so edgeTargetMap is filled for both sides of each pair.
     */
    private void fillEdgeMaps(EdgeMap edgeSourceMap, EdgeMap edgeTargetMap) {
        boolean z = OrthogonalRingLayouter.cancelled;
        NodeCursor nodeCursor = this.graph.nodes();
        EdgeCursor edges;
        while (true) {
            if (nodeCursor.ok()) {
                edges = nodeCursor.node().outEdges();
                if (z) {
                    break;
                }
                EdgeCursor outEdges2 = edges;
                while (true) {
                    if (outEdges2.ok()) {
                        Edge e = outEdges2.edge();
                        edgeSourceMap.set(e, getEdgeNode(e));
                        outEdges2.next();
                        if (z) {
                            break;
                        }
                        if (!z) {
                            continue;
                        }
                    }
                    nodeCursor.next();
                    break;
                }
                if (!z) {
                    continue;
                }
            }
            edges = this.graph.edges();
            break;
        }
        // Relies on getReverse being defined for every edge of the graph; each pair is written
        // twice, with the same values.
        EdgeCursor e1 = edges;
        while (e1.ok()) {
            Edge e = e1.edge();
            Edge opposite = this.sourceGraph.getReverse(e);
            edgeTargetMap.set(e, edgeSourceMap.get(opposite));
            edgeTargetMap.set(opposite, edgeSourceMap.get(e));
            e1.next();
            if (z) {
                break;
            }
        }
    }

    // Small source nodes share their dummy node, all others get a new node per edge.
    private Node getEdgeNode(Edge edge) {
        // Nodes of degree() up to four already have a dummy from layout, so all their out edges
        // share it.
        if (edge.source().degree() < 5) {
            Node node = (Node) this.nodeData.get(edge.source());
            if (OrthogonalRingLayouter.cancelled) {
                return this.edgeFactory.createNode();
            }
            return node;
        }
        return this.edgeFactory.createNode();
    }

    /**
     * Reads split-node centers and split-edge paths from edgeFactory, sets node geometry, edge
     * paths and ports on the original graph, and disposes the split graph.
     */
    public void assignCoordinates() {
        boolean z = OrthogonalRingLayouter.cancelled;
        // Per original node, the list of split-graph points that stand for it.
        NodeMap nodePointLists = this.graph.createNodeMap();
        NodeCursor nodeCursor = this.graph.nodes();
        int value;
        int threshold;
        while (true) {
            if (nodeCursor.ok()) {
                Node node = nodeCursor.node();
                ObjectList points = new ObjectList();
                value = node.degree();
                threshold = 4;
                if (z) {
                    break;
                }
                pointsCollected:
                {
                    faceEdgesDone:
                    {
                        // For a large node, the points are the centers of the source node of each
                        // face edge, so one per ring node; otherwise the single dummy center.
                        if (value > threshold) {
                            EdgeCursor faceEdges = ((Face) this.nodeData.get(node)).edges();
                            do {
                                if (!faceEdges.ok()) {
                                    break faceEdgesDone;
                                }
                                Edge faceEdge = faceEdges.edge();
                                points.add(this.edgeFactory.getCenter(faceEdge.source()));
                                faceEdges.next();
                                if (z) {
                                    break pointsCollected;
                                }
                            } while (!z);
                        }
                        Node dummy = (Node) this.nodeData.get(node);
                        points.add(this.edgeFactory.getCenter(dummy));
                    }
                    nodePointLists.set(node, points);
                    nodeCursor.next();
                }
                if (!z) {
                    continue;
                }
            }
            // Second pass: computes an integer bounding box of each node's points, then places the
            // node according to the mode.
            NodeCursor nodeCursor2 = this.graph.nodes();
            while (true) {
                if (nodeCursor2.ok()) {
                    Node node2 = nodeCursor2.node();
                    // The bounds start at the extreme int values, so a single point gives min
                    // equal to max on both axes.
                    int minx = Integer.MAX_VALUE;
                    int maxx = Integer.MIN_VALUE;
                    int miny = Integer.MAX_VALUE;
                    int maxy = Integer.MIN_VALUE;
                    ObjectList points2 = (ObjectList) nodePointLists.get(node2);
                    if (z) {
                        break;
                    }
                    Cursor it = points2.cursor();
                    int order;
                    while (true) {
                        if (it.ok()) {
                            Point p = (Point) it.current();
                            order = p.getX() < minx ? -1 : p.getX() == minx ? 0 : 1;
                            if (z) {
                                break;
                            }
                            if (order < 0) {
                                minx = (int) p.getX();
                            }
                            if (p.getY() < miny) {
                                miny = (int) p.getY();
                            }
                            if (p.getX() > maxx) {
                                maxx = (int) p.getX();
                            }
                            if (p.getY() > maxy) {
                                maxy = (int) p.getY();
                            }
                            it.next();
                            if (!z) {
                                continue;
                            }
                        }
                        order = this.mode;
                        break;
                    }
                    centered:
                    {
                        // With a single point, as for any small node, the node is centered on that
                        // point.
                        if (order == MODE_RIGHT) {
                            this.graph.setSize(node2, this.gap * 0.5d, this.gap * 0.5d);
                            IntegerList topXCoords = new IntegerList();
                            IntegerList bottomXCoords = new IntegerList();
                            IntegerList leftYCoords = new IntegerList();
                            IntegerList rightYCoords = new IntegerList();
                            // Only points strictly inside the box along a side are collected. For
                            // x, a point must lie on the top or bottom edge; for y, it must lie on
                            // the left or right edge. Corner points are skipped.
                            if (node2.degree() > 4) {
                                EdgeCursor faceEdges2 = ((Face) this.nodeData.get(node2)).edges();
                                while (true) {
                                    int xValue;
                                    if (faceEdges2.ok()) {
                                        Edge e = faceEdges2.edge();
                                        Point centerP = this.edgeFactory.getCenter(e.source());
                                        xValue = centerP.getX() > minx ? 1 : centerP.getX() == minx ? 0 : -1;
                                        if (!z) {
                                            if (xValue > 0 && centerP.getX() < maxx) {
                                                if (centerP.getY() == miny) {
                                                    topXCoords.add(new Integer((int) centerP.getX()));
                                                }
                                                if (centerP.getY() == maxy) {
                                                    bottomXCoords.add(new Integer((int) centerP.getX()));
                                                }
                                            }
                                            if (centerP.getY() > miny && centerP.getY() < maxy) {
                                                if (centerP.getX() == minx) {
                                                    leftYCoords.add(new Integer((int) centerP.getY()));
                                                }
                                                if (centerP.getX() == maxx) {
                                                    rightYCoords.add(new Integer((int) centerP.getY()));
                                                }
                                            }
                                            faceEdges2.next();
                                            if (!z) {
                                                continue;
                                            }
                                            xValue = chooseCoordinate(topXCoords, bottomXCoords, minx, maxx);
                                        }
                                    } else {
                                        // Example: with top x values 20 and 60 and bottom x value
                                        // 40, the merged sorted list 20, 40, 60 yields 40.
                                        xValue = chooseCoordinate(topXCoords, bottomXCoords, minx, maxx);
                                    }
                                    int centerX = xValue;
                                    // Without side points on either side, the y center falls back
                                    // to the middle of the box.
                                    int centerY = chooseCoordinate(leftYCoords, rightYCoords, miny, maxy);
                                    this.graph.setCenter(node2, centerX, centerY);
                                    if (z) {
                                        break;
                                    }
                                    break centered;
                                }
                            }
                            this.graph.setCenter(node2, minx, miny);
                        }
                    }
                    // Example: with points spanning x 100 to 140 and a gap of 20, the width is 50
                    // and x starts at 95. The box then reaches a quarter gap beyond the points on
                    // each side.
                    if (this.mode == MODE_LEFT) {
                        this.graph.setSize(node2, ((maxx - minx) + (this.gap * 0.5d)) - 0.0d, ((maxy - miny) + (this.gap * 0.5d)) - 0.0d);
                        this.graph.setLocation(node2, (minx - (this.gap * 0.25d)) - 0.0d, (miny - (this.gap * 0.25d)) - 0.0d);
                    }
                    nodeCursor2.next();
                    if (!z) {
                        continue;
                    }
                }
                // The split graph's planar data is no longer needed once node geometry is set;
                // edgeFactory is still read below.
                this.splitGraph.dispose();
                break;
            }
            value = this.mode;
            threshold = MODE_RIGHT;
            break;
        }
        int check;
        edgesDone:
        {
            // In right mode each edge path is its image path. A large end is extended by its ring
            // node's center, so the path reaches the face that stands for that node.
            if (value == threshold) {
                EdgeCursor e2 = this.graph.edges();
                do {
                    if (!e2.ok()) {
                        break;
                    }
                    Edge e3 = e2.edge();
                    List segmentPoints = this.edgeFactory.getPath((Edge) this.edgeMap.get(e3)).toList();
                    check = e3.source().degree();
                    if (z) {
                        break edgesDone;
                    }
                    if (check > 4) {
                        segmentPoints.add(0, this.edgeFactory.getCenter((Node) this.edgeSourceNodes.get(e3)));
                    }
                    if (e3.target().degree() > 4) {
                        segmentPoints.add(this.edgeFactory.getCenter((Node) this.edgeTargetNodes.get(e3)));
                    }
                    this.graph.setPath(e3, new Path(segmentPoints));
                    // Relative ports of zero put both edge ends at the node center.
                    this.graph.setSourcePointRel(e3, new Point(0.0d, 0.0d));
                    this.graph.setTargetPointRel(e3, new Point(0.0d, 0.0d));
                    e2.next();
                } while (!z);
            }
            check = this.mode;
        }
        // In left mode edge ends are fixed at the absolute centers of the end split nodes, which
        // lie inside the node box computed above.
        if (check == MODE_LEFT) {
            EdgeCursor e4 = this.graph.edges();
            do {
                if (!e4.ok()) {
                    break;
                }
                Edge e5 = e4.edge();
                this.graph.setSourcePointAbs(e5, this.edgeFactory.getCenter((Node) this.edgeSourceNodes.get(e5)));
                this.graph.setTargetPointAbs(e5, this.edgeFactory.getCenter((Node) this.edgeTargetNodes.get(e5)));
                this.graph.setPath(e5, this.edgeFactory.getPath((Edge) this.edgeMap.get(e5)));
                e4.next();
                if (z) {
                    return;
                }
            } while (!z);
        }
        // The point lists are only needed inside this method.
        this.graph.disposeNodeMap(nodePointLists);
    }

    /**
     * Gives the median of both lists merged. If only one list has values, the median of that list;
     * if neither has any, the integer midpoint, e.g. min 10 and max 30 give 20.
     */
    private int chooseCoordinate(ObjectList list1, ObjectList list2, int min, int max) {
        boolean z = OrthogonalRingLayouter.cancelled;
        ObjectList values = new ObjectList();
        if (list1.size() == 0 && list2.size() == 0) {
            return (max + min) / 2;
        }
        if (list1.size() > 0 && list2.size() == 0) {
            return medianCoordinate(list1);
        }
        if (list1.size() == 0 && list2.size() > 0) {
            return medianCoordinate(list2);
        }
        // Both lists are non-empty here, so their values are copied into a new list and the inputs
        // are not sorted.
        Cursor it = list1.cursor();
        while (true) {
            if (it.ok()) {
                values.add((Integer) it.current());
                it.next();
                if (z) {
                    break;
                } else if (!z) {
                    continue;
                }
            }
            it = list2.cursor();
            break;
        }
        int result;
        while (it.ok()) {
            result = values.add((Integer) it.current()) ? 1 : 0;
            if (z) {
                return result;
            }
            it.next();
            if (z) {
                break;
            }
        }
        result = medianCoordinate(values);
        return result;
    }

    /**
     * Sorts the list in place by int value and returns the element at index size / 2. With an even
     * count that is the upper middle, e.g. 3, 7, 9, 12 gives 9. The list must not be empty.
     */
    private int medianCoordinate(ObjectList v) {
        boolean z = OrthogonalRingLayouter.cancelled;
        v.sort(new Comparator() {
            @Override // java.util.Comparator
            public int compare(Object obj, Object obj2) {
                int i1 = ((Integer) obj).intValue();
                int i2 = ((Integer) obj2).intValue();
                return ComparisonUtil.compare(i1, i2);
            }
        });
        Cursor is = v.cursor();
        int i = 0;
        Object median;
        while (true) {
            // The cursor is advanced size / 2 times from the first element.
            if (i < v.size() / 2) {
                median = is;
                if (z) {
                    break;
                }
                ((Cursor) median).next();
                i++;
                if (!z) {
                    continue;
                }
            }
            median = is.current();
            break;
        }
        return (Integer) median;
    }
}
