package com.velmetia.labels;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;

/**
 * A layout stage that temporarily reduces the graph to the nodes of the layer
 * given by the layer key and the edges between them while the delegate runs.
 */
public class LabelCuller extends AbstractLayouter {

    /**
     * The removed elements are held only between stripExcluded and restoreRemoved. Every strip
     * must be followed by a restore on the same graph.
     */
    Object layerKey;
    EdgeList removedSegments;
    NodeList removedPoints;

    /**
     * Creates a new LabelCuller instance with a delegate.
     *
     * @param delegated the delegating layout stage.
     */
    public LabelCuller(LayoutStage delegated) {
        this();
        setDelegate(delegated);
    }

    /**
     * Creates a new LabelCuller instance without a delegate.
     */
    public LabelCuller() {
        this.layerKey = LayoutStage.defaultLayerKey;
        this.removedSegments = new EdgeList();
        this.removedPoints = new NodeList();
    }

    /**
     * Gets the key for the label layer.
     *
     * @return the layer key
     * @see #setLayerKey(Object)
     */
    public Object getLayerKey() {
        return this.layerKey;
    }

    /**
     * Sets the key for the label layer.
     *
     * @param key the object to be used as layer key.
     * @see #getLayerKey()
     */
    public void setLayerKey(Object key) {
        if (key == null) {
            throw new IllegalArgumentException("null");
        }
        this.layerKey = key;
    }

    /**
     * Extracts a label layer and applies its delegate layout stage to this
     * layer instead.
     *
     * @param layoutResult the graph to lay out.
     */
    @Override
    public void doLayout(GraphLayoutBase layoutResult) {
        // Without a delegate the graph is left untouched.
        if (getDelegate() != null) {
            // Remove the nodes that are not in the label layer
            stripExcluded(layoutResult);
            // Apply the delegated algorithm to the partial graph
            applyDelegate(layoutResult);
            // Re-add nodes and edges
            restoreRemoved(layoutResult);
        }
    }

    /**
     * Checks whether the delegate accepts the label layer.
     *
     * @param layoutResult the graph to check.
     * @return <code>true</code> if there is no delegate or the delegate accepts
     * the label layer,<br/> <code>false</code> otherwise.
     */
    @Override
    public boolean canLayout(GraphLayoutBase layoutResult) {
        // The graph is stripped only for the check and restored before returning, so accepts
        // leaves the graph unchanged.
        if (getDelegate() != null) {
            // Remove the nodes that are not in the label layer
            stripExcluded(layoutResult);
            // Check whether the delegate likes it
            boolean ok = getDelegate().accepts(layoutResult);
            // Re-add nodes and edges
            restoreRemoved(layoutResult);
            return ok;
        } else {
            return true;
        }
    }

    /**
     * Removes the node and edges from the underlying graph that are not in the
     * designated label layer.
     *
     * @param graph the graph instance.
     */
    private void stripExcluded(Graph graph) {
        DataMap2 labelNodes = graph.getDataMap(getLayerKey());
        // Without a data map for the layer key nothing is removed, and the delegate sees the whole
        // graph.
        if (labelNodes != null) {
            // Prune the edge set
            EdgeCursor ec = graph.edgeCursor();
            // Edges are pruned before nodes. That way every edge touching an excluded node is
            // recorded in removedSegments before its endpoint is removed.
            while (ec.hasNext()) {
                Edge e1 = ec.current();
                if (!labelNodes.contains(e1.source()) || !labelNodes.contains(e1.target())) {
                    // Remove the edge if one endpoint is missing
                    removedSegments.add(e1);
                    graph.removeEdge(e1);
                }
                ec.next();
            }
            NodeCursor nodeCursor = graph.nodeCursor();
            while (nodeCursor.hasNext()) {
                if (!labelNodes.contains(nodeCursor.node())) {
                    // Remove the node
                    removedPoints.add(nodeCursor.node());
                    graph.removeNode(nodeCursor.node());
                }
                nodeCursor.next();
            }
        }
    }

    /**
     * Re-adds the node and edges from the underlying graph that were temporarily
     * removed.
     *
     * @param graph the graph object.
     */
    private void restoreRemoved(Graph graph) {
        // Nodes are restored before edges, so each restored edge finds both endpoints present.
        while (!removedPoints.isEmpty()) {
            graph.restoreNode(removedPoints.pop());
            if (GraphLayoutBase.sentinel != 0) {
                return;
            }
        }
        while (!removedSegments.isEmpty()) {
            graph.restoreEdge(removedSegments.pop());
            if (GraphLayoutBase.sentinel != 0) {
                break;
            }
        }
    }
}
