package com.velmetia.layout.hierarchic;

import com.velmetia.kshortest.TreeSolver;
import com.velmetia.layout.AbstractLayout;
import com.velmetia.layout.Layout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeIntMap;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.util.ArrayWrappers;

/**
 * Assigns x-coordinates to the nodes of a layered graph by solving a minimum
 * cost problem with a network simplex solver, so that edges are kept short
 * and straight.
 */
public class LayoutOptimizer extends AbstractLayout {

    // limit passed to the network simplex solver
    private long timeBudget = Long.MAX_VALUE;

    // cost for edges between two simple nodes
    private int highCost = 32000;

    // cost for all other edges
    private int baseCost = 40;

    // for converting coordinates of type double to int
    private static final int SCALE = 2520;

    // if true, chains of simple nodes share one variable and the shorter solver call is used
    private boolean fastMode = false;

    /**
     * Getter for the field <code>highCost</code>.
     *
     * @return a int.
     */
    public int getHighCost() {
        return highCost;
    }

    /**
     * Setter for the field <code>highCost</code>.
     *
     * @param highCost a int.
     */
    public void setHighCost(int highCost) {
        this.highCost = highCost;
    }

    /**
     * Getter for the field <code>timeBudget</code>.
     *
     * @return a long.
     */
    public long getTimeBudget() {
        return timeBudget;
    }

    /**
     * Setter for the field <code>timeBudget</code>.
     *
     * @param limit a long.
     */
    public void setTimeBudget(long limit) {
        timeBudget = limit;
    }


    protected void computeLayout(NodeList[] layers, DataMap2 handler) {
        int stop = AbstractLayout.stopFlag;
        layoutNodeLists(graph, layers);

        // calculate positions of nodes in its layers
        int[] nodeRankInLayers = new int[graph.numNodes()];
        for (int i = 0; i < layers.length; ++i) {
            int x = 0;
            for (NodeCursor nc = layers[i].cursor(); nc.valid(); nc.next(), x++) {
                nodeRankInLayers[nc.current().index()] = x;
                if (stop != 0) {
                    break;
                }
            }
            if (stop != 0) {
                break;
            }
        }

        // one edge per pair of consecutive layers; a fake edge between the first
        // nodes is created where the layer has none
        EdgeList fakeEdges = new EdgeList();
        // At least one layer is required, since an empty array gives a negative array size. For
        // each pair of consecutive layers, the first out-edge of the last node in layer i that has
        // any is kept.
        Edge[] edges = new Edge[layers.length - 1];
        for (int i = 0; i < edges.length; ++i) {
            for (NodeCursor lnc = layers[i].cursor(); lnc.valid(); lnc.next()) {
                if (lnc.current().outDegree() > 0) {
                    edges[i] = lnc.current().firstOut();
                }
                if (stop != 0) {
                    break;
                }
            }
            if (edges[i] == null) {
                // Where no node of layer i has an out-edge, a new edge joins the first nodes of
                // layers i and i+1. It is recorded so it can be taken out again at the end.
                edges[i] = graph.createEdge(layers[i].first(),
                        layers[i + 1].first());
                fakeEdges.add(edges[i]);
            }
        }
        // boolean flag per edge, filled by Layout.assignRanks
        EdgeIntMap shortEdges = ArrayWrappers.newEdgeBoolMap(new boolean[graph.numEdges()]);

        Layout.assignRanks(layers, shortEdges, graph, nodeRankInLayers);

        // creates graph for solving minimal cost optimization problem
        // using network simplex algorithm
        Graph gb = new Graph();
        EdgeIntMap weights = gb.newEdgeIntMap();
        EdgeIntMap lengths = gb.newEdgeIntMap();
        EdgeIntMap inTree = gb.newEdgeIntMap();
        DoubleMap offsets = gb.newDoubleMap();

        int[] edgeCost;

        // create nodes for each layer and assign edges inside each layer
        Node[] dummyNodes = new Node[graph.numEdges()];
        // One solver node per graph node, indexed by node index. In fast mode, several graph nodes
        // may share one solver node.
        Node[] gvn = new Node[graph.numNodes()];
        for (int i = 0; i < layers.length; ++i) {
            // create a node for each node in layers since the same node may appear
            // twice
            Node prev = null;
            Node r = null;
            int pos = 0;
            for (NodeCursor nc = layers[i].cursor(); nc.valid(); nc.next()) {
                Node v = nc.current();
                int index = v.index();

                boolean simple = fastMode && (isSimple(graph, v) && isSimple(graph, v.firstOut().source())
                        && isSimple(graph, v.firstIn().target()) && !shortEdges.getBoolean(v.firstOut()));

                if (simple) {
                    gvn[index] = gvn[v.firstOut().source().index()];
                    if (stop != 0) {
                        gvn[index] = gb.newNode();
                    }
                } else {
                    gvn[index] = gb.newNode();
                }
                // The first node of a layer gets offset 0. Each following node sits exactly at its
                // minimum distance, so every in-layer edge is tight and is marked as a start tree
                // edge.
                if (prev != null) {
                    Edge e = gb.newEdge(prev, gvn[index]);
                    inTree.setBoolean(e, true);
                    weights.setInt(e, 0);
                    // This is the scaled minimum distance between neighbouring centres. With
                    // offsetOf(r) = 10 and widths 30 and 20, it is 2520 * (10 + 25) = 88200.
                    int length = (int) (SCALE *
                            (offsetOf(r) + (graph.width(r) + graph.width(v)) / 2.0));
                    lengths.setInt(e, length);
                    pos += length;
                }
                offsets.setInt(gvn[index], pos);
                prev = gvn[index];
                r = v;
                if (stop != 0) {
                    break;
                }
            }
            if (stop != 0) {
                break;
            }
        }

        // Shift each layer so that the edge between it and the layer below
        // keeps the horizontal distance of its end points.
        if (!fastMode) {
            for (int i = 0; i < layers.length - 1; ++i) {
                // retrieve the edge in between the layers i and i+1
                // and calculate the difference between x coordinates of the
                // source and the target nodes
                Edge e = edges[i];
                // This is the offset difference of the edge ends plus their scaled horizontal end
                // point distance. Adding it to every node of layer i+1 moves the layer as a whole,
                // so the in-layer distances stay exact. Later layers build on earlier shifts.
                int dp = (offsets.getInt(gvn[e.source().index()]) -
                        offsets.getInt(gvn[e.target().index()])) +
                        (int) (SCALE *
                                (graph.getSourcePointRel(e).getX() -
                                        graph.getTargetPointRel(e).getX()));

                // advance the edge delta value to all nodes belonging to the
                // higher layer, i.e. to layers[i+1]
                for (NodeCursor nc = layers[i + 1].cursor();
                     nc.valid(); nc.next()) {
                    addOffset(gvn[nc.current().index()], offsets, dp);
                    if (stop != 0) {
                        break;
                    }
                }
                if (stop != 0) {
                    break;
                }
            }
        }

        int numbEdges = graph.numEdges();
        edgeCost = new int[numbEdges];

        boolean odd;

        //compute costs
        NodeCursor nc = graph.cursor();
        while (nc.valid()) {
            odd = ((nc.current().inDegree() & 1) == 1);
            // For an odd degree the counter starts at -(degree / 2) and reaches 0 exactly at the
            // middle edge. With three in-edges it runs -1, 0, 1. Even degrees have no edge at 0.
            int degree = -nc.current().inDegree() / 2;
            for (Edge e = nc.current().firstIn(); e != null; e = e.nextIn(), degree++) {
                int i = e.index();
                Node u = gvn[e.source().index()];
                Node w = gvn[e.target().index()];
                if (stop != 0) {
                    break;
                }
                // Edges whose ends share one solver variable keep cost 0 and get no dummy node.
                if (u != w) {
                    int cost = baseCost;
                    // highCost applies only to edges that are not flagged short and whose two ends
                    // are both simple.
                    if (!shortEdges.getBoolean(e)) {
                        boolean bothSimple = isSimple(graph, e.source());
                        bothSimple = bothSimple && isSimple(graph, e.target());
                        if (bothSimple) {
                            cost = highCost;
                        }
                    }
                    // the middle edge of an odd number of edges gets extra cost
                    if (odd && degree == 0) {
                        cost += baseCost * 4;
                    }
                    edgeCost[i] = cost;
                }
                if (stop != 0) {
                    break;
                }
            }
            nc.next();
            if (stop != 0) {
                break;
            }
        }
        nc = graph.cursor();
        while (nc.valid()) {
            odd = ((nc.current().outDegree() & 1) == 1);
            int degree = -nc.current().outDegree() / 2;
            for (Edge e = nc.current().firstOut(); e != null; e = e.nextOut(), degree++) {
                Node u = gvn[e.source().index()];
                Node w = gvn[e.target().index()];
                if (u != w) {
                    if (odd && degree == 0) {
                        // The same extra cost is added on the source side, so an edge can receive
                        // it from both passes.
                        edgeCost[e.index()] += baseCost * 4;
                    }
                }
                if (stop != 0) {
                    break;
                }
            }
            nc.next();
            if (stop != 0) {
                break;
            }
        }
        Node first;
        int edgeIndex;
        for (EdgeCursor ec = graph.edgeCursor(); ec.valid(); ec.next()) {
            Edge e = ec.edge();
            edgeIndex = e.index();
            // The cost is scaled by 1 - 0.1 * deg, with deg capped at 8. For example, deg 5 turns
            // 40 into 20. If the source has no in-edges and the target no out-edges, deg is -2 and
            // the factor is 1.2. The compound assignment truncates back to int.
            int deg = Math.min(8, e.source().inDegree() + e.target().outDegree() - 2);
            edgeCost[edgeIndex] *= 1.0 - 0.1 * deg;

            if (shortEdges.getBoolean(e)) {
                // Integer truncation can bring a cost of 1 down to 0, which leaves the edge out of
                // the dummy step below.
                edgeCost[edgeIndex] *= 0.5;
            }
            if (stop != 0) {
                break;
            }
        }

        // replace each edge with positive cost by a dummy node with two edges
        for (nc = graph.cursor(); nc.valid(); nc.next()) {
            first = nc.current();
            Edge e;
            int dp;
            for (e = first.firstIn(); e != null; e = e.nextIn()) {

                edgeIndex = e.index();
                dp = edgeCost[edgeIndex];
                if (stop != 0) {
                    break;
                }
                if (dp <= 0) {
                    continue;
                }
                Node u = gvn[e.source().index()];
                Node w = gvn[e.target().index()];
                // Each costed edge becomes a dummy node with edges to both end variables, both
                // weighted by the cost.
                Node vv = gb.newNode();
                dummyNodes[edgeIndex] = vv;
                Edge t1 = gb.newEdge(vv, u);
                Edge t2 = gb.newEdge(vv, w);
                weights.setInt(t1, dp);
                weights.setInt(t2, dp);

                // lengths of the dummy edges from the horizontal distance of the edge ends
                double p1 = SCALE * graph.getSourcePointRel(e).getX();
                double p2 = SCALE * graph.getTargetPointRel(e).getX();
                // The scaled distance between the end points goes on the dummy edge toward
                // whichever end point lies further left. The other dummy edge gets length 0.
                if (p1 > p2) {
                    int delta = (int) Math.rint(p1 - p2);
                    lengths.setInt(t1, 0);
                    lengths.setInt(t2, delta);
                    // The smaller bound keeps both dummy edges feasible. Each needs end offset
                    // minus dummy offset to be at least the edge's length.
                    offsets.setInt(vv, Math.min(offsets.getInt(u),
                            offsets.getInt(w) - delta));
                } else {
                    int delta = (int) Math.rint(p2 - p1);
                    lengths.setInt(t1, delta);
                    lengths.setInt(t2, 0);
                    offsets.setInt(vv, Math.min(offsets.getInt(u) - delta,
                            offsets.getInt(w)));
                }

                // mark a tight edge of the dummy node as tree edge
                boolean skew = offsets.getInt(u) - offsets.getInt(vv) == lengths.getInt(t1);
                if (skew) {
                    inTree.setBoolean(t1, true);
                    if (stop != 0) {
                        inTree.setBoolean(t2, true);
                    }
                } else {
                    inTree.setBoolean(t2, true);
                }
                if (stop != 0) {
                    break;
                }
            }
            if (stop != 0) {
                break;
            }
        }

        // add tree edges for the edges between consecutive layers
        if (!fastMode) {
            for (int i = 0; i < edges.length; ++i) {
                Edge e = edges[i];
                if (stop != 0) {
                    break;
                }
                for (EdgeCursor ec = dummyNodes[e.index()].outEdges(); ec.valid(); ec.next()) {
                    inTree.setBoolean(ec.edge(), true);
                    if (stop != 0) {
                        break;
                    }
                }
                if (stop != 0) {
                    break;
                }
            }
        }
        if (fastMode) {
            TreeSolver.solve(gb, offsets, weights, lengths, timeBudget);
            if (stop != 0) {
                TreeSolver.solve(gb, offsets, weights, lengths, inTree, null, true, timeBudget);
            }

        } else {
            TreeSolver.solve(gb, offsets, weights, lengths, inTree, null, true, timeBudget);
        }
        // iterate graph nodes placing nodes
        nc = graph.cursor();
        while (nc.valid()) {
            Node v = nc.current();
            // Solver offsets are divided by SCALE again, so an offset of 88200 gives 35.0.
            graph.setCenter(v, (offsets.getInt(gvn[v.index()])) * 1.0 / SCALE,
                    graph.getCenterY(v));
            nc.next();
            if (stop != 0) {
                break;
            }
        }

        // fake edges
        for (EdgeCursor ec = fakeEdges.edgeCursor(); ec.valid(); ec.next()) {
            graph.removeEdge(ec.edge());
            if (stop != 0) {
                return;
            }
        }
    }

    /**
     * Computes the cost of the current layout using the weights and ideal edge
     * lengths specified in graph. It is the sum over all edges of the difference
     * between edge length and ideal length, scaled by the edge weight.
     *
     * @param e       a {@link Graph} object.
     * @param offsets a {@link DoubleMap} object.
     * @param weights a {@link EdgeIntMap} object.
     * @param lengths a {@link EdgeIntMap} object.
     * @return a int.
     */
    protected int computeCost(Graph e,
                              DoubleMap offsets,
                              EdgeIntMap weights,
                              EdgeIntMap lengths) {
        // Each solver edge adds its slack, target minus source minus length, times its weight.
        // Tight edges add nothing.
        int cost = 0;
        int stop = AbstractLayout.stopFlag;
        for (EdgeCursor ec = e.edgeCursor(); ec.valid(); ec.next()) {
            Edge ed = ec.edge();
            cost += (offsets.getInt(ed.target()) -
                    offsets.getInt(ed.source()) -
                    lengths.getInt(ed)) *
                    weights.getInt(ed);
            if (stop != 0) {
                break;
            }
        }
        return cost;
    }

    private static void addOffset(Node v, DoubleMap offsets, int delta) {
        offsets.setInt(v, offsets.getInt(v) + delta);
    }

    /**
     * A simple node has width <= 1, out degree = 1 and in degree = 1.
     */
    protected static boolean isSimple(GraphLayoutBase graph, Node n) {
        // A width of exactly 1 still counts as simple.
        if (graph.width(n) > 1) {
            return false;
        }
        if (n.outDegree() == 1 && n.inDegree() == 1) {
            return true;
        }
        return false;
    }


}
