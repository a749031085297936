/*
 * Produces a circular node order in two phases. First, a greedy pass repeatedly takes the
 * highest-degree node and adds temporary edges among its neighbors until they hold at least degree
 * minus one edges, recording every edge it sees. Then those edges are removed or hidden,
 * PathFinder.findPath supplies a path whose nodes become the order, hidden edges are reinserted,
 * and nodes left off the path are spliced in beside placed neighbors. sequence drives this and
 * afterwards passes the edge lists returned by ComponentCounter to graph.restoreEdge. Flags.stop
 * is read once per method; when it is set, many loops leave after one step.
 */
package com.velmetia.circular;

import com.velmetia.obf.partition.ComponentCounter;
import com.velmetia.obf.partition.NodeSequencer;
import com.velmetia.obf.treelayout.Flags;
import com.velmetia.obf.partition.PathFinder;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.util.Accessor;
import com.velmetia.obf.util.ContourGroup;
import com.velmetia.obf.queue.NodeQueue;

/**
 * Computes a circular ordering of the nodes of a graph.
 */
class RadialLayouter implements NodeSequencer {

    /**
     * Graph being ordered, set by sequence and read by computeOrdering and assignLevels, so those
     * need it assigned first.
     */
    Graph graph;
    /**
     * Changed only through setBalanced and setEnabled, which together keep balanced true only
     * while enabled is true.
     */
    boolean balanced = false;
    boolean enabled = false;

    public RadialLayouter() {
    }

    public NodeCursor sequence(Graph graph) {
        boolean stopping = Flags.stop;
        this.graph = graph;

        // Starts empty so that when balanced is true neither ComponentCounter call runs and the
        // restore loop does nothing.
        EdgeList edgesToRestore = new EdgeList();
        if (!isBalanced()) {
            edgesToRestore = ComponentCounter.treeEdges(graph);
        }
        // isBalancedCheck reads the same field as isBalanced, so both ComponentCounter calls run
        // exactly when balanced is false.
        if (!isBalancedCheck()) {
            edgesToRestore.addAll(ComponentCounter.extraEdges(graph));
        }
        NodeList nodeOrder = computeOrdering();
        // Edges go back only after the ordering is computed, in the order ComponentCounter
        // returned them; with Flags.stop set only the first one is restored.
        while (!edgesToRestore.isEmpty()) {
            graph.restoreEdge(edgesToRestore.removeFirst());
            if (stopping) {
                break;
            }
        }
        return nodeOrder.cursor();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!this.enabled) {
            balanced = false;
        }

    }

    public boolean isBalanced() {
        return balanced;
    }

    public void setBalanced(boolean balanced) {
        this.balanced = balanced;
        if (this.balanced) {
            enabled = true;
        }

    }

    public boolean isBalancedCheck() {
        return balanced;
    }

    NodeList computeOrdering() {
        boolean stopping = Flags.stop;
        // With fewer than three nodes the graph's own node order is returned and no maps are
        // created.
        if (graph.numNodes() < 3) {
            return new NodeList(graph.nodes());
        }
        NodeMap levels = graph.newNodeMap();
        NodeMap marked = graph.newNodeMap();
        EdgeMap markedEdges = graph.newEdgeMap();
        // Keyed by DegreeMetric over the range 0 to the largest degree, so removeMax yields a node
        // of highest current degree.
        NodeQueue queue = new NodeQueue(graph, new DegreeMetric(), 0, maxDegree(graph));

        // level counts down from numNodes and labels each round's neighbors, so the loop runs
        // numNodes minus 3 rounds; 10 nodes give rounds labelled 10 down to 4.
        int level = graph.numNodes();
        EdgeList graphEdges = new EdgeList();
        EdgeList levelEdges = new EdgeList();
        ContourGroup contours = new ContourGroup(graph);
        while (level > 3) {
            levelEdges = new EdgeList();
            Node node1 = queue.removeMax();
            Integer level2 = new Integer(level);
            if (stopping) {
                break;
            }
            NodeCursor nodes = node1.neighbors();
            while (nodes.valid()) {
                Node node = nodes.node();
                // The current level marks this round's neighborhood; labels from earlier rounds
                // are larger and never match the tests below.
                levels.set(node, level2);
                marked.setMarked(node, false);
                nodes.next();
                if (stopping) {
                    break;
                }
            }

            // collect the edges between neighbors on the current level
            nodes = node1.neighbors();
            while (nodes.valid()) {
                EdgeCursor edges = nodes.node().outEdges();
                while (edges.valid()) {
                    Edge edge4 = edges.edge();
                    // Only out-edges are scanned, so an edge between two neighbors is found once,
                    // from its source, and both its endpoints count as already linked.
                    if (levels.getInt(edge4.target()) == level) {
                        levelEdges.add(edge4);
                        marked.setMarked(edge4.source(), true);
                        marked.setMarked(edge4.target(), true);
                    }
                    edges.next();
                    if (stopping) {
                        break;
                    }
                }
                nodes.next();
            }

            // The target is degree minus one edges among the neighbors. Example: degree 5 with one
            // existing edge a-b leaves c, d and e unmarked; c-d is created and e is joined to the
            // first neighbor without an edge to it, giving 3 edges, still under 4, so the
            // smallest-degree pass also runs.
            if (levelEdges.size() < node1.degree() - 1) {
                // pair up the unmarked neighbors by new edges
                Node node3 = null;
                nodes = node1.neighbors();
                while (nodes.valid()) {
                    Node node = nodes.node();
                    if (levels.getInt(node) == level && !marked.isMarked(node)) {
                        if (node3 == null) {
                            node3 = node;
                        } else {
                            Edge edge6 = graph.createEdge(node3, node);
                            // markedEdges flags each edge created here, so later passes can tell
                            // created edges from the graph's own when removing, hiding and
                            // reinserting.
                            markedEdges.setMarked(edge6, true);
                            levelEdges.add(edge6);
                            node3 = null;
                        }
                    }
                    nodes.next();
                }
                if (node3 != null) {
                    nodes = node1.neighbors();
                    while (nodes.valid()) {
                        Node node = nodes.node();
                        if (node != node3 && node.edgeTo(node3) == null) {
                            Edge edge7 = graph.createEdge(node3, node);
                            markedEdges.setMarked(edge7, true);
                            levelEdges.add(edge7);
                            break;
                        }
                        nodes.next();
                        if (stopping) {
                            break;
                        }
                    }
                }
                if (levelEdges.size() < node1.degree() - 1) {
                    // connect the neighbor of smallest degree to the others
                    int minDegree = Integer.MAX_VALUE;
                    Node minNode = null;
                    nodes = node1.neighbors();
                    while (nodes.valid()) {
                        Node node = nodes.node();
                        if (node.degree() < minDegree) {
                            minNode = node;
                            minDegree = node.degree();
                        }
                        nodes.next();
                        if (stopping) {
                            break;
                        }
                    }
                    nodes = node1.neighbors();
                    while (nodes.valid()) {
                        Node node = nodes.node();
                        // Ends once degree minus one edges are collected or the neighbors are
                        // exhausted.
                        if (minNode.edgeTo(node) == null && minNode != node) {
                            Edge edge8 = graph.createEdge(minNode, node);
                            markedEdges.setMarked(edge8, true);
                            levelEdges.add(edge8);
                            if (levelEdges.size() >= node1.degree() - 1) {
                                break;
                            }
                        }
                        nodes.next();
                        if (stopping) {
                            break;
                        }
                    }
                }
            }

            // Neighbors are put back into the queue and the endpoints of created edges re-keyed,
            // because their degrees rose.
            nodes = node1.neighbors();
            while (nodes.valid()) {
                queue.insert(nodes.node());
                nodes.next();
                if (stopping) {
                    break;
                }
            }
            EdgeCursor edges = levelEdges.cursor();
            while (edges.valid()) {
                Edge edge9 = edges.edge();
                if (markedEdges.isMarked(edge9)) {
                    queue.update(edge9.source());
                    queue.update(edge9.target());
                }
                edges.next();
                if (stopping) {
                    break;
                }
            }
            // The same edge can be collected in several rounds, which is why later passes check
            // getGraph() before acting on it.
            graphEdges.addAll(levelEdges);
            contours.addLevel(node1);
            level--;
            if (stopping) {
                break;
            }
        }
        contours.finish();
        queue.dispose();

        EdgeCursor cursor = graphEdges.cursor();
        while (cursor.valid()) {
            Edge edge = cursor.edge();
            // Among these edges, created ones are removed and the graph's own ones hidden before
            // the path search.
            if (edge.getGraph() != null) {
                if (markedEdges.isMarked(edge)) {
                    graph.removeEdge(edge);
                    if (stopping) {
                        graph.hideEdge(edge);
                    }
                } else {
                    graph.hideEdge(edge);
                }
            }
            cursor.next();
        }

        // The path is read as an edge sequence of at least two edges; the start is the end of the
        // first edge not shared with the second. Example: edges (a,b) then (b,c) start at a, and
        // walking opposite ends yields a, b, c.
        EdgeList path = PathFinder.findPath(graph);
        NodeList list2 = new NodeList();
        Edge edge = (Edge) path.get(0);
        Edge edge2 = (Edge) path.get(1);
        Node node;
        if (edge.source() != edge2.source() && edge.source() != edge2.target()) {
            node = edge.source();
        } else {
            node = edge.target();
        }
        list2.add(node);
        cursor = path.cursor();
        while (cursor.valid()) {
            node = cursor.edge().opposite(node);
            list2.add(node);
            cursor.next();
            if (stopping) {
                break;
            }
        }

        cursor = graphEdges.cursor();
        while (cursor.valid()) {
            Edge edge3 = cursor.edge();
            if (stopping) {
                // With Flags.stop set, the path order is returned before any hidden edge is
                // reinserted or any map is disposed.
                return list2;
            }
            // Only the graph's own edges that are currently outside the graph are reinserted;
            // created ones stay removed.
            if (!markedEdges.isMarked(edge3) && edge3.getGraph() == null) {
                graph.reinsertEdge(edge3);
            }
            cursor.next();
            if (stopping) {
                break;
            }
        }
        graph.disposeNodeMap(marked);
        graph.disposeEdgeMap(markedEdges);
        graph.disposeNodeMap(levels);
        // Nodes not on the path are spliced into list2 in place.
        assignLevels(list2);
        return list2;
    }

    /**
     * When newOrder holds fewer nodes than the graph, each pending node is inserted beside its
     * first placed neighbor, nodes with the most placed neighbors first.
     */
    void assignLevels(NodeList newOrder) {
        boolean stopping = Flags.stop;
        if (newOrder.size() < graph.numNodes()) {
            // Maps each placed node to its list cell; a non-null entry is what counts as placed in
            // this method and in the metric.
            NodeMap positions = graph.newNodeMap();
            ListCell cell = newOrder.firstCell();
            while (cell != null) {
                positions.set((Node) cell.item(), cell);
                cell = cell.next();
                if (stopping) {
                    return;
                }
            }
            // Keys run from 0 to the current list size and count placed neighbors; the metric is
            // passed a second time, and its getBool is true only for nodes without a position.
            NodeQueue queue = new NodeQueue(graph, new PlacedNeighborMetric(positions), 0, newOrder.size(), new PlacedNeighborMetric(positions));
            while (!queue.isEmpty()) {
                Node current = queue.removeMax();

                // insert the node next to its first already placed neighbor
                NodeCursor cursor = current.neighbors();
                while (cursor.valid()) {
                    Node neighbor = cursor.node();
                    Object payload = positions.get(neighbor);
                    if (payload != null) {
                        ListCell cell1 = (ListCell) positions.get(neighbor);
                        Node node = (Node) newOrder.cellOf(cell1).item();
                        ListCell newCell;
                        // The side depends on edgeTo: when current.edgeTo finds an edge to the
                        // neighbor, current goes after it, otherwise before it.
                        if (current.edgeTo(node) != null) {
                            newCell = newOrder.insertAfter(current, cell1);
                        } else {
                            newCell = newOrder.insertBefore(current, cell1);
                        }
                        positions.set(current, newCell);
                        break;
                    }
                    cursor.next();
                }

                // Unplaced neighbors are re-keyed because current now counts as placed for them; a
                // node with no placed neighbor leaves the queue without being inserted or given a
                // position.
                cursor = current.neighbors();
                while (cursor.valid()) {
                    Node neighbor = cursor.node();
                    if (stopping) {
                        queue.dispose();
                        return;
                    }
                    if (positions.get(neighbor) == null) {
                        queue.update(neighbor);
                    }
                    cursor.next();
                }
            }
            graph.disposeNodeMap(positions);
            queue.dispose();
        }
    }

    /**
     * Largest degree over all nodes, 0 for an empty graph; serves as the upper key bound of the
     * degree queue.
     */
    int maxDegree(Graph graph) {
        boolean stopping = Flags.stop;
        int max = 0;
        NodeCursor cursor = graph.nodes();
        while (cursor.valid()) {
            max = Math.max(max, cursor.node().degree());
            if (stopping) {
                return max;
            }
            cursor.next();
            if (stopping) {
                break;
            }
        }
        return max;
    }

    /**
     * Queue key: a node's current degree, which rises as edges are created.
     */
    static class DegreeMetric extends Accessor {
        public int getInt(Object node) {
            return ((Node) node).degree();
        }
    }

    /**
     * Queue key and filter for assignLevels; it reads the shared positions map on each call, so
     * values follow later placements.
     */
    static class PlacedNeighborMetric extends Accessor {
        NodeMap positions;

        PlacedNeighborMetric(NodeMap map) {
            positions = map;
        }

        public int getInt(Object node) {
            boolean stopping = Flags.stop;
            int result = 0;
            NodeCursor cursor = ((Node) node).neighbors();
            while (cursor.valid()) {
                if (positions.get(cursor.node()) != null) {
                    result++;
                }
                cursor.next();
                if (stopping) {
                    break;
                }
            }
            return result;
        }

        /**
         * True only for nodes that are not yet placed.
         */
        public boolean getBool(Object node) {
            return positions.get((Node) node) == null;
        }
    }
}
