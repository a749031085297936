package com.velmetia.obf.layout;

import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.util.DataProviders;

import java.util.HashMap;

/**
 * A {@link ConstraintProvider} implementation that builds sequence constraints as an order graph.
 */
class SequenceConstraintBuilder extends SequenceKeys implements ConstraintProvider {

    /**
     * Caches the graph to which the {@link #getDataProvider() data provider} is added.
     */
    private Graph parentGraph;

    /**
     * The graph holding order constraints between nodes.
     */
    private final Graph graph;

    /**
     * Map storing nodes with respect to the IDs used in {@link #placeBefore(Object,Object) placeBefore} and {@link
     * #placeAfter(Object,Object) placeAfter}.
     */
    private final HashMap nodeMap;

    /**
     * Marks nodes moved to the {@link #moveToFront(Object) front} or the {@link #moveToBack(Object) back}.
     */
    private final DoubleMap headTailNodes;

    /**
     * Creates a new instance of this class.
     *
     * @param parentGraph Graph to which the resulting data provider is to be added. May be <code>null</code>.
     */
    SequenceConstraintBuilder(Graph parentGraph) {
        this.parentGraph = parentGraph;
        graph = new Graph();
        nodeMap = new HashMap();
        headTailNodes = graph.createDoubleMap();
        // Both maps are registered on the order graph before it is exposed to the parent.
        graph.put(SequenceKeys.id2NodeKey, DataProviders.wrap(nodeMap));
        graph.put(SequenceKeys.headTailKey, headTailNodes);
        // Without a parent, the order graph is reachable only through getDataProvider.
        if (parentGraph != null) {
            parentGraph.put(ConstraintProvider.CONSTRAINT_KEY, DataProviders.wrap(graph));
        }
    }

    public Object getDataProvider() {
        return graph;
    }

    public void dispose() {
        // The parent reference is cleared after removal, so a second dispose no longer touches the
        // parent.
        if (parentGraph != null) {
            parentGraph.remove(ConstraintProvider.CONSTRAINT_KEY);
            parentGraph = null;
        }
        // The head/tail key is removed and the graph cleared before the map itself is released.
        graph.remove(SequenceKeys.headTailKey);
        graph.clear();
        graph.removeMap(headTailNodes);
    }

    public void placeBefore(Object object, Object descendant) {
        if (object == null) {
            throw new IllegalArgumentException("reference == null");
        }
        if (descendant == null) {
            throw new IllegalArgumentException("before == null");
        }

        // addOrder takes the earlier node first, so placeBefore passes descendant first while
        // placeAfter passes object first.
        graph.addOrder(getOrCreateNode(descendant), getOrCreateNode(object));
    }

    public void placeAfter(Object object, Object descendant) {
        if (object == null) {
            throw new IllegalArgumentException("reference == null");
        }
        if (descendant == null) {
            throw new IllegalArgumentException("after == null");
        }

        graph.addOrder(getOrCreateNode(object), getOrCreateNode(descendant));
    }

    public void moveToFront(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("null");
        }
        // Creates the node for the object even when it has no order constraint.
        setPinned(getOrCreateNode(object), true);
    }

    public void moveToBack(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("null");
        }
        setPinned(getOrCreateNode(object), false);
    }

    /**
     * Helper method for retrieving nodes from {@link #nodeMap}, lazily creating missing mappings.
     */
    private Node getOrCreateNode(Object key)
    {
        // The same key, compared by equals and hashCode, always yields the same node.
        Node node = (Node) nodeMap.get(key);
        if (node == null) {
            node = graph.createNode();
            nodeMap.put(key, node);
        }
        return node;
    }

    /**
     * Helper method for storing the given value for the node in {@link #headTailNodes}.
     */
    private void setPinned(Node node, boolean toFront) {
        headTailNodes.setBool(node, toFront);
    }
}
