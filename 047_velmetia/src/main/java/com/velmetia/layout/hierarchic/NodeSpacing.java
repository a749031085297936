package com.velmetia.layout.hierarchic;

import com.velmetia.layout.AbstractLayout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.util.ComparisonUtil;

import java.util.Comparator;

/**
 * Orders the edges at the nodes according to the order of the nodes in the
 * layers and spreads the edge end points over the width of the nodes.
 */
public class NodeSpacing {

    /**
     * Sorts the edges of each node by the positions of their opposite nodes in
     * the layers and then spreads the edge end points over the width of the nodes.
     */
    public static void orderAndPlace(GraphLayoutBase graph,
                                     NodeList[] layers,
                                     AttributeMap dummyMap) {
        // Slots restart at 0 in every layer, so a slot only orders nodes within the same layer. A
        // node that is in no layer keeps slot 0.
        int idx = 0;
        int stop = AbstractLayout.stopFlag;
        int[] slots = new int[graph.nodeCount()]; //array of nodes index to a position

        // assign slots in layer to nodes. The slots correspond to their index in the
        // layer array, i.e. the first node in the layer will be assigned slot 0,
        // the second slot 1 and so on. The array slots contains at position i the
        // slot of the node with index i.
        for (int i = 0; i < layers.length; ++i) {
            idx = 0;
            for (NodeCursor nc = layers[i].cursor(); nc.valid(); nc.next(), idx++) {
                slots[nc.current().index()] = idx;
                if (stop != 0) {
                    break;
                }
            }
            if (stop != 0) {
                break;
            }
        }

        // Initially sort all edges with respect to the order of source and target
        // in current order of layers
        Comparator startInOrder = new IndexComparator(slots, true);
        Comparator endOutOrder = new IndexComparator(slots, false);
        for (NodeCursor nc = graph.cursor(); nc.valid(); nc.next()) {
            // Out-edges are ordered by the slot of their targets and in-edges by the slot of their
            // sources. The spreading below then places the end points left to right in that order.
            nc.current().sortOutEdges(endOutOrder);
            nc.current().sortInEdges(startInOrder);
            if (stop != 0) {
                return;
            }
        }
        // This must come after the sorting, because it assigns points in each node's current edge
        // order.
        spreadNodes(graph, dummyMap);
    }

    /**
     * Spreads the edge end points over the width of each node that is not a dummy.
     */
    private static void spreadNodes(GraphLayoutBase graph,
                                    AttributeMap dummyMap) {
        int stop = AbstractLayout.stopFlag;
        // Assign initial points. Spread points over the width of the node
        for (NodeCursor nc = graph.cursor(); nc.valid(); nc.next()) {
            Node n = nc.current();
            double w = graph.width(n);
            // Nodes with an entry in dummyMap keep their end points. Requiring in-edges also keeps
            // the division by inDegree away from zero.
            if (n.inDegree() > 0 && dummyMap.get(n) == null) {
                // The width is split into one equal slot per edge, with each end point in the
                // middle of its slot. For width 30 and three in-edges, dx is 10 and the points lie
                // at left+5, left+15 and left+25.
                double dx = w / n.inDegree();
                double px = graph.left(n) + dx / 2.0;
                for (EdgeCursor ec = n.inEdges(); ec.valid(); ec.next()) {
                    // In-edges end on the bottom border of the node, at top plus height. Out-edges
                    // start on its top border.
                    graph.setTargetPoint(ec.edge(), new Point(px, graph.top(n) + graph.height(n)));
                    px += dx;
                    if (stop != 0) {
                        return;
                    }
                }
            }

            if (n.outDegree() > 0 && dummyMap.get(n) == null) {
                double dx = w / n.outDegree();
                double px = graph.left(n) + dx / 2.0;
                for (EdgeCursor ec = n.outEdges(); ec.valid(); ec.next()) {
                    graph.setSourcePoint(ec.edge(), new Point(px, graph.top(n)));
                    px += dx;
                    if (stop != 0) {
                        return;
                    }
                }
            }
            if (stop != 0) {
                break;
            }
        }
    }

    /**
     * Spreads the edge end points over the width of each node that is not a
     * dummy, in the order given by the comparators.
     */
    public static void sortAndPlace(GraphLayoutBase graph,
                                    AttributeMap dummyMap,
                                    Comparator outEdgeOrder,
                                    Comparator inEdgeOrder) {
        int stop = AbstractLayout.stopFlag;
        // One buffer serves every node. No node has more in- or out-edges than the graph has
        // edges, and only the first idx entries belong to the current node.
        Edge[] edgeBuffer = new Edge[graph.edgeCount()];
        // Assign initial points. Spread points over the width of the node
        for (NodeCursor nc = graph.cursor(); nc.valid(); nc.next()) {
            Node n = nc.current();
            double w = graph.width(n);
            if (n.inDegree() > 0 && dummyMap.get(n) == null) {
                double dx = w / n.inDegree();
                double px = graph.left(n) + dx / 2.0;
                int idx = 0;
                EdgeCursor ec = n.inEdges();
                for (; ec.valid(); ec.next()) {
                    edgeBuffer[idx++] = ec.edge();
                    if (stop != 0) {
                        break;
                    }
                }

                if (stop == 0) {
                    // The sort reorders only the buffer. The node's own edge order stays as it
                    // was.
                    ComparisonUtil.sort(edgeBuffer, 0, idx, inEdgeOrder);
                }
                for (int i = 0; i < idx; ++i) {
                    graph.setTargetPoint(edgeBuffer[i], new Point(px, graph.top(n) + graph.height(n)));
                    px += dx;
                    if (stop != 0) {
                        return;
                    }
                }
            }

            if (n.outDegree() > 0 && dummyMap.get(n) == null) {
                double dx = w / n.outDegree();
                double px = graph.left(n) + dx / 2.0;
                int idx = 0;
                EdgeCursor ec = n.outEdges();
                for (; ec.valid(); ec.next()) {
                    edgeBuffer[idx++] = ec.edge();
                    if (stop != 0) {
                        break;
                    }
                }
                if (stop == 0) {
                    ComparisonUtil.sort(edgeBuffer, 0, idx, outEdgeOrder);
                }

                for (int i = 0; i < idx; ++i) {
                    graph.setSourcePoint(edgeBuffer[i], new Point(px, graph.top(n)));
                    px += dx;
                    if (stop != 0) {
                        return;
                    }
                }
            }
            if (stop != 0) {
                break;
            }
        }
    }

    /**
     * Orders edges by the position of their source or target node within its
     * layer. Used in {@link NodeSpacing#orderAndPlace}.
     */
    static class IndexComparator implements Comparator {
        // array of positions for this comparator
        int[] positions;
        // if true compare the sources of the edges, else the targets
        boolean fromStart;

        /**
         * Creates a comparator on the positions of the sources or the targets.
         */
        IndexComparator(int[] pos, boolean start) {
            positions = pos;
            fromStart = start;
        }

        /**
         * Compares two edges according to the position of the source/target in the
         * layer.
         */
        public int compare(Object o1, Object o2) {
            // The positions array is indexed by node index, so it must cover every end node. Both
            // arguments must be edges, or the cast throws ClassCastException.
            int val;
            if (fromStart) {
                val = ComparisonUtil.compare(positions[((Edge) o1).source().index()],
                        positions[((Edge) o2).source().index()]);
            } else {
                val = ComparisonUtil.compare(positions[((Edge) o1).target().index()],
                        positions[((Edge) o2).target().index()]);
            }
            return val;

        }

    }


}
