package com.velmetia.labeling;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;

/**
 * Wrapper that removes all elements from the layout for which the label placer
 * has no model information. The label placer is only applied to the remaining
 * elements of the layout, the other elements are not changed.
 * After the label placement has been carried out, the removed elements are
 * restored to the layout.
 */
public class RouteCleaner extends DelegatingLabelModel {

    /**
     * The removed lists persist between calls; restoring drains them with take(), so each run
     * starts with them empty.
     */
    Object modelParameter = LayoutConfig.DEFAULT;
    EdgeList removedEdges = new EdgeList();
    NodeList removedNodes = new NodeList();

    /**
     * Creates a new RouteCleaner.
     */
    public RouteCleaner(LayoutConfig delegate) {
        // The no-argument constructor runs first, so the field defaults are set before the
        // delegate.
        this();
        setDelegate(delegate);
    }

    /**
     * Creates a new RouteCleaner.
     */
    public RouteCleaner() {
    }

    /**
     * Returns the attribute map key that specifies the edges and nodes
     * for which the delegate label placer has model information.
     *
     * @see #setModelParameter(Object)
     */
    public Object getModelParameter() {
        return modelParameter;
    }

    /**
     * Sets the attribute map key that specifies the edges and nodes
     * for which the delegate label placer has model information.
     *
     * @param modelParameter the attribute map key that specifies the edges and
     * nodes for which the delegate label placer has model information.
     */
    public void setModelParameter(Object modelParameter) {
        // A null key is rejected with IllegalArgumentException.
        if (modelParameter == null) {
            throw new java.lang.IllegalArgumentException("null");
        } else {
            this.modelParameter = modelParameter;
        }
    }

    /**
     * Removes all unmatched elements from the layout and runs the
     * delegate placement on the modified graph.
     * After delegate placement, the removed elements are restored.
     */
    public void apply(GraphLayoutBase graph) {
        // Without a delegate the graph is left untouched.
        if (getDelegate() != null) {
            // The delegate only sees the matched elements, and the graph regains all removed
            // elements afterwards.
            removeUnmatchedElements(graph);
            placeDelegated(graph);
            restoreRemovedElements(graph);
        }
    }

    /**
     * Removes all unmatched elements from the layout and calls
     * applyAndCheck on the delegate label placer with the modified graph.
     * After delegate placement, the removed elements are restored and the
     * return value of applyAndCheck is returned.
     */
    public boolean applyAndCheck(GraphLayoutBase graph) {
        if (getDelegate() != null) {
            removeUnmatchedElements(graph);
            boolean res = getDelegate().applyAndCheck(graph);
            restoreRemovedElements(graph);
            return res;
        }
        // Without a delegate there is nothing to check, so true is returned.
        return true;
    }

    private void removeUnmatchedElements(Graph builder) {
        int i = GraphLayoutBase.debugFlag;
        AttributeMap attrs = builder.getAttributeMap(getModelParameter());
        // Without an attribute map for the key, nothing is removed.
        if (attrs != null) {
            EdgeCursor edges = builder.getEdgeCursor();
            while (edges.hasNext()) {
                Edge edge = edges.currentEdge();
                if (i != 0) {
                    return;
                }
                // Edges are removed first, while their end nodes are still in the graph. An edge
                // goes if it or either end node is unmatched.
                if (!attrs.contains(edge)
                        || !attrs.contains(edge.getSource())
                        || !attrs.contains(edge.getTarget())) {
                    removedEdges.add(edge);
                    builder.removeEdge(edge);
                }
                edges.next();
                if (i != 0) {
                    break;
                }
            }

            NodeCursor nodes = builder.getNodeCursor();
            while (nodes.hasNext()) {
                if (!attrs.contains(nodes.currentNode())) {
                    removedNodes.add(nodes.currentNode());
                    builder.removeNode(nodes.currentNode());
                }
                nodes.next();
                if (i != 0) {
                    break;
                }
            }
        }
    }

    private void restoreRemovedElements(Graph builder) {
        int i = GraphLayoutBase.debugFlag;
        // Nodes are restored before edges, so every edge's end nodes are back in the graph when
        // the edge is added.
        while (!removedNodes.isEmpty()) {
            builder.addNode(removedNodes.take());
            if (i != 0) {
                return;
            }
            if (i != 0) {
                break;
            }
        }
        while (!removedEdges.isEmpty()) {
            builder.addEdge(removedEdges.take());
            if (i != 0) {
                break;
            }
        }
    }
}
