package com.velmetia.labeling;

import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeIntMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.hierarchy.SubgraphIndex;
import com.velmetia.obf.util.ComparisonUtil;
import com.velmetia.obf.layout.RandomSource;
import com.velmetia.obf.util.ArrayWrappers;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Orders the nodes on a line so that connected nodes are placed as close together as possible
 * (in a best effort sense).
 * The result is a small weighted sum-of-squares score in the x-achse direction
 */
public class NodeOrderer {
    /**
     * Values for the consider argument of reorder. MODE_FIRST adds only shared-nesting weights,
     * MODE_NONE only graph-edge weights and MODE_SECOND both. Any other value adds no weights, so
     * every delta is 0 and the first random arrangement is kept.
     */
    public final static byte MODE_NONE = 0;
    public final static byte MODE_FIRST = 1;
    public final static byte MODE_SECOND = 2;

    /**
     * The weight of a subgraph edge for crossing calculation
     */
    private static final int SECONDARY_WEIGHT = 10;
    /**
     * The weight of a class graph edge for crossing calculation
     */
    private static final int PRIMARY_WEIGHT = 1;

    /**
     * Stores the best position found for all nodes on that line after having applied a simple heuristic with a
     * semi-random exchange of node pairings and doing 5 drawings which is enough for most cases
     * @param graph The graph whose manner will be optimized
     * @param idAttr Attribute value of all node and edge - indicates which node or edge represents which instance mapping
     */
    public static void reorderDefault(Graph graph, AttributeMap idAttr) {
        // Five repeats, weighting both nesting and edges.
        reorder(graph,idAttr,5,MODE_SECOND);
    }



    /**
     * Stores the best position found for all nodes on that line after having applied a simple heuristic with a
     * semi-random exchange of node pairings
     * @param graph The graph whose manner will be optimized
     * @param idAttr Attribute value of all node and edge - indicates which node or edge represents which instance mapping
     * @param repeats How often this simple heuristic will be applied to try and make it hard luck proof in respect to
     *                the semi-random nature
     * @param consider One of the MODE_ constants, defines if nesting, edges or both will be considered for ordering
     */
    public static void reorder(Graph graph, AttributeMap idAttr, int repeats, int consider) {
        // A null graph or attribute map leaves everything untouched.
        if(graph==null||idAttr==null) return;
        // This work graph has one node per distinct id. The computed positions reach the caller
        // only through the Placement objects behind the ids.
        Graph g = new Graph();
        EdgeIntMap weight = g.edgeIntMap();
        DoubleMap pos = g.nodeDoubleMap();

        // The id values are stored as node data of pos and later cast to Placement, so every
        // non-null id must be a Placement or the cast throws ClassCastException.
        assignNodeIds(g, weight, graph, idAttr,pos, consider);

        int cur[] = new int[g.nodeCount()];
        int result[] = new int[g.nodeCount()];
        double resultCost = Double.MAX_VALUE;
        RandomSource rnd = new RandomSource(7L);
        DoubleMap move = ArrayWrappers.newNodeFlags(new boolean[g.nodeCount()]);
        NodeList fixed = new NodeList();
        NodeList free = new NodeList();
        NodeCursor nc = g.nodes();
        while (nc.hasNext()) {
            Node n = nc.node();
            // isFixed only decides which sequence a node joins. Fixed nodes are shuffled and may
            // still move, while free nodes keep the order of their old positions.
            if (((Placement) pos.get(n)).isFixed()) {
                fixed.add(n);
                move.setFlag(n, false);
            } else {
                free.add(n);
                move.setFlag(n, true);
            }
            nc.next();
        }

        Node[] fixedNodes = fixed.toArray();
        Node[] freeNodes = free.toArray();
        // Free nodes ascending by their current position.
        ComparisonUtil.sort(freeNodes, new Comparator() {
            private final DoubleMap placements;

            {
                placements = pos;
            }

            @Override
            public int compare(Object o1, Object o2) {
                Placement i1 = (Placement) placements.get(o1);
                Placement i2 = (Placement) placements.get(o2);
                if (i1.getPosition() > i2.getPosition()) {
                    return 1;
                } else
                if (i1.getPosition() < i2.getPosition()) {
                    return -1;
                } else return 0;
            }
        });

        Node[] nodes = mergeSequences(fixedNodes, freeNodes, rnd);
        // With repeats of 0 or less, result stays all zeros and every placement gets position 0.
        for (int i = 0; i < repeats; i++) {
            for (int j = 0; j < nodes.length; j++) {
                // cur maps a node index to its slot and must mirror the nodes array through every
                // swap.
                cur[nodes[j].index()] = j;
            }
            double newCost = totalCost(g, weight,cur);
            boolean canSwap;
            do {
                canSwap = false;
                for (int j = 1; j < nodes.length; j++) {
                    // two free nodes keep their sorted relative order
                    if (!move.hasFlag(nodes[j - 1]) || !move.hasFlag(nodes[j])) {
                        // Only direct neighbours are exchanged, which crossingDelta relies on.
                        double delta = crossingDelta(nodes[j - 1], nodes[j], cur, weight);
                        // Only strict improvements are taken. The delta is a whole number, so each
                        // swap lowers the cost by at least 1, and since the cost cannot go below 0
                        // the loop ends.
                        if (delta < 0) {
                            cur[nodes[j - 1].index()]++;
                            cur[nodes[j].index()]--;
                            Node n = nodes[j - 1];
                            nodes[j - 1] = nodes[j];
                            nodes[j] = n;
                            // The cost is updated incrementally rather than recomputed.
                            newCost += delta;
                            canSwap = true;
                        }
                    }
                }
            } while (canSwap);

            // Strict comparison keeps the earliest of equally good arrangements.
            if (resultCost > newCost) {
                for (int j = 0; j < cur.length; j++) {
                    result[j] = cur[j];
                }
                resultCost = newCost;
            }
            nodes = mergeSequences(fixedNodes, freeNodes, rnd);
        }

        NodeCursor nc2 = g.nodes();
        while (nc2.hasNext()) {
            Node n = nc2.node();
            ((Placement) pos.get(n)).setPosition(result[n.index()]);
            nc2.next();
        }
        // These maps belong to the work graph, not to the caller's graph.
        g.disposeNodeMap(pos);
        g.disposeEdgeMap(weight);
        g.clear();
    }

    /**
     * Shuffles n1 in place, then interleaves it at random with n2, whose order is kept. Each step
     * takes from n1 with the chance of its remaining share: with 2 of n1 and 3 of n2 left, that
     * chance is 2/5. The bound is never 0 because one element is always left.
     */
    private static Node[] mergeSequences(Node[] n1, Node[] n2, RandomSource rnd) {
        rnd.shuffle(n1);
        Node[] nodes = new Node[n1.length+n2.length];
        int idx1 = 0;
        int idx2 = 0;
        for (int i = 0; i < nodes.length; i++) {
            if (rnd.nextInt((n1.length-idx1)+(n2.length-idx2)) < (n1.length-idx1)) {
                nodes[i] = n1[idx1++];
            } else {
                nodes[i] = n2[idx2++];
            }
        }
        return nodes;
    }

    /**
     * Nodes without an id are skipped, and nodes sharing an id share one work node. Work nodes are
     * created in graph order, so their indices run 0..n-1.
     */
    private static void assignNodeIds(Graph g, EdgeIntMap weight, Graph graph, AttributeMap idAttr, DoubleMap placements, int consider) {
        Map nodeIds = new HashMap();
        NodeCursor nc = graph.nodes();
        while (nc.hasNext()) {
            Object nodeId = idAttr.get(nc.node());
            if (nodeId!=null) {
                if (!nodeIds.containsKey(nodeId)) {
                    Node n = g.newNode();
                    nodeIds.put(nodeId, n);
                    placements.set(n, nodeId);
                }
            }
            nc.next();
        }

        // Indexed [lower index][higher index] and shared by both passes, so nesting and edge
        // weights add onto one edge per pair. Its size is n squared for n distinct ids.
        Edge[][] secondaryEdges = new Edge[g.nodeCount()][g.nodeCount()];
        if (consider == MODE_FIRST || consider == MODE_SECOND) {
            accumulateNestedWeights(graph, g, idAttr, nodeIds, weight, secondaryEdges);
        }
        if (consider == MODE_NONE || consider == MODE_SECOND) {
            accumulateEdgeWeights(graph, g, idAttr, nodeIds, weight, secondaryEdges);
        }
    }

    /**
     * Primary edge consideration
     */
    private static void accumulateEdgeWeights(Graph graph, Graph target,
                                              AttributeMap idAttr, Map nodeIds, EdgeIntMap weight,
                                              Edge[][] secondaryEdges) {
        // nodes[i] has index i because every target node was created by assignNodeIds.
        Node[] nodes = target.nodeArray();
        EdgeCursor ec = graph.edges();
        while (ec.hasNext()) {
            Edge e = ec.edge();
            Object nodeSrcId = idAttr.get(e.source());
            Object nodeTrgId = idAttr.get(e.target());
            // An edge with an id-less end adds nothing.
            if (nodeSrcId == null || nodeTrgId == null) {
                ec.next();
                continue;
            }
            Node t1 = (Node) nodeIds.get(nodeSrcId);
            Node t2 = (Node) nodeIds.get(nodeTrgId);
            // Edges whose ends share an id are ignored. Direction is ignored too, and each edge
            // adds 1 to its pair.
            if (t1 != t2) {
                int n1 = Math.min(t1.index(), t2.index());
                int n2 = Math.max(t1.index(), t2.index());
                if (secondaryEdges[n1][n2] == null) {
                    Edge ae = target.newEdge(nodes[n1], nodes[n2]);
                    secondaryEdges[n1][n2] = ae;
                    weight.setInt(ae, 1);
                } else {
                    weight.setInt(secondaryEdges[n1][n2], weight.getInt(secondaryEdges[n1][n2]) + 1);
                }
            }
            ec.next();
        }
    }


    private static void accumulateNestedWeights(Graph graph, Graph target, AttributeMap idAttr,
                                                Map nodeIds, EdgeIntMap weight, Edge[][] secondaryEdges) {
        // Graphs without subgraph support get no nesting weight.
        if (!SubgraphIndex.supports(graph)) return;
        SubgraphIndex sub = new SubgraphIndex(graph);
        DoubleMap inClique = target.nodeDoubleMap();

        for (NodeCursor nc = graph.nodes(); nc.hasNext(); nc.next()) {
            Node nestedNode = nc.node();
            if (sub.isMember(nestedNode)) {
                NodeList nested = new NodeList();
                for (NodeCursor c = sub.subgraphOf(nestedNode).nodes(); c.hasNext(); c.next()) {
                    Node nn = c.node();
                    if (!sub.isMember(nn)) {
                        Object nodeId = idAttr.get(nn);
                        if (nodeId != null) {
                            Node cliqueNode = (Node) nodeIds.get(nodeId);
                            // The flag stops one id from being counted twice within the same
                            // subgraph.
                            if (!inClique.hasFlag(cliqueNode)) {
                                nested.add(cliqueNode);
                                inClique.setFlag(cliqueNode, true);
                            }
                        }
                    }
                }

                Node[] cliqueRepresentativesInSubgraph = nested.toArray();
                // Every pair of ids in the subgraph gets SECONDARY_WEIGHT added: 3 distinct ids
                // give 3 pairs, each gaining 10.
                for (int n1 = 0; n1 < cliqueRepresentativesInSubgraph.length - 1; n1++) {
                    Node t1 = cliqueRepresentativesInSubgraph[n1];
                    for (int n2 = n1 + 1; n2 < cliqueRepresentativesInSubgraph.length; n2++) {
                        Node t2 = cliqueRepresentativesInSubgraph[n2];
                        Node rt1 = t1.index() < t2.index() ? t1 : t2;
                        Node rt2 = t1.index() < t2.index() ? t2 : t1;
                        if (secondaryEdges[rt1.index()][rt2.index()] == null) {
                            Edge nestedEdge = target.newEdge(rt1, rt2);
                            secondaryEdges[rt1.index()][rt2.index()] = nestedEdge;
                            weight.setInt(nestedEdge, SECONDARY_WEIGHT);
                        } else {
                            weight.setInt(secondaryEdges[rt1.index()][rt2.index()], weight.getInt(secondaryEdges[rt1.index()][rt2.index()]) + SECONDARY_WEIGHT);
                        }
                    }
                }
                // Flags are reset so the next subgraph starts empty.
                for (NodeCursor c = nested.nodes(); c.hasNext(); c.next()) {
                    inClique.setFlag(c.node(), false);
                }
            }
        }
        target.disposeNodeMap(inClique);
    }

    /**
     * Returns the change of the total cost when r1 moves one position up and r2 one position down,
     * i.e. when the two neighbours exchange their positions
     * @return The cost delta
     */
    private static double crossingDelta(Node r1, Node r2, int[] position, AttributeMap weight) {
        // Expects r2 directly right of r1, that is c2 == c1 + 1. An edge between the two is
        // skipped because their distance stays 1. Example: r1 at 2, other end at 5, weight 10
        // gives 10 * ((3-5)² - (2-5)²) = 10 * (4 - 9) = -50. All terms are squares of ints, so the
        // int sum is exact.
        int delta = 0;
        int c1 = position[r1.index()];
        int c2 = position[r2.index()];
        for (EdgeCursor ec = r1.edges(); ec.hasNext(); ec.next()) {
            Edge e = ec.edge();
            int tPos = position[e.opposite(r1).index()];
            if (tPos != c2) {
                delta = (int) (delta + weight.getInt(e) * (squaredDifference(c1 + 1, tPos) - squaredDifference(c1, tPos)));
            }
        }

        for (EdgeCursor ec = r2.edges(); ec.hasNext(); ec.next()) {
            Edge e = ec.edge();
            int tPos = position[e.opposite(r2).index()];
            if (tPos != c1) {
                delta = (int) (delta + weight.getInt(e) * (squaredDifference(c2 - 1, tPos) - squaredDifference(c2, tPos)));
            }
        }

        return delta;
    }

    /**
     * Returns the sum over all edges of the edge weight times the squared position difference of its end nodes
     */
    private static double totalCost(Graph g, AttributeMap weight, int[] position) {
        double cost = 0;
        for (NodeCursor c = g.nodes(); c.hasNext(); c.next()) {
            Node r = c.node();

            int pos = position[r.index()];
            for (EdgeCursor c2 = r.incidentEdges(); c2.hasNext(); c2.next()) {
                Edge e = c2.edge();
                int opp = position[e.target().index()];
                cost += weight.getInt(e) * squaredDifference(pos, opp);
            }
        }
        return cost;
    }

    /**
     * Exact for int inputs, as the squares are whole numbers.
     */
    private static double squaredDifference(int pos, int opp) {
        return Math.pow(Math.abs(pos - opp), 2.0);
    }

    /**
     * The position is the sort key for free nodes on input and the slot index on output. The fixed
     * flag only chooses the sequence a node is merged from.
     */
    public static class Placement {
        private int position;
        private boolean fixed;

        public Placement(int placement, boolean fixed) {
            this.position = placement;
            this.fixed = fixed;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public boolean isFixed() {
            return fixed;
        }

        public void setFixed(boolean fixed) {
            this.fixed = fixed;
        }
    }
}
