/*
 * Wraps another layout stage so that edge labels, and optionally node labels, keep their position
 * relative to the nodes the delegate moves. Before the delegate runs, initLabelLayouts records
 * each label's box relative to a node center and registers these arrays as graph data providers
 * under the LabelLayoutKeys keys. Afterwards, applyLabelLayouts adds the new node centers back and
 * turns each box into a fresh model parameter, stored as the label's user object.
 * restoreLabelLayouts then removes and disposes the maps this instance created. The three steps
 * must run in that order, and each stored array is index-aligned with the label array the graph
 * returns.
 */
package com.velmetia.labels;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Point;

public class LabelLayoutDecorator implements LabelLayouter {
    /**
     * Wrapped stage; while it is null, doLayout does nothing and canLayout returns false.
     */
    private LayoutStage delegate;
    private DataMap2 edgeLabelData;
    /**
     * Placing flags choose which maps initLabelLayouts builds, update flags choose which stored
     * layouts applyLabelLayouts writes back, and flipped flags make recorded boxes upright. By
     * default only edge labels take part in each step.
     */
    private boolean nodeLabelPlacing = false;
    private boolean edgeLabelPlacing = true;
    private boolean nodeLabelUpdate = false;
    private boolean edgeLabelUpdate = true;
    private boolean nodeLabelsFlipped = false;
    private boolean edgeLabelsFlipped = true;
    private EdgeMap edgeLabelLayouts;
    private DataMap2 nodeLabelData;
    private NodeMap nodeLabelLayouts;

    public void setDelegate(LayoutStage delegate) {
        this.delegate = delegate;
    }

    public LayoutStage getDelegate() {
        return this.delegate;
    }

    public void doLayout(GraphLayoutBase graph) {
        if(this.delegate != null) {
            // Maps are built only when a placing flag is on, but apply still reads whatever
            // providers are registered under the keys, not only ones built here.
            if(this.isEdgeLabelPlacing() || this.isNodeLabelPlacing()) {
                this.initLabelLayouts(graph);
            }

            this.delegate.doLayout(graph);
            this.applyLabelLayouts(graph);
            // Restore has to follow apply, because it removes the providers that apply reads.
            this.restoreLabelLayouts(graph);
        }

    }

    public boolean isNodeLabelsFlipped() {
        return this.nodeLabelsFlipped;
    }

    public void setNodeLabelsFlipped(boolean nodeLabelsFlipped) {
        this.nodeLabelsFlipped = nodeLabelsFlipped;
    }

    public boolean isEdgeLabelsFlipped() {
        return this.edgeLabelsFlipped;
    }

    public void setEdgeLabelsFlipped(boolean edgeLabelsFlipped) {
        this.edgeLabelsFlipped = edgeLabelsFlipped;
    }

    public boolean canLayout(GraphLayoutBase graph) {
        return this.delegate != null?this.delegate.accepts(graph):false;
    }

    private boolean hasEdgeLabelData() {
        return this.edgeLabelData != null;
    }

    private void initLabelLayouts(GraphLayoutBase graph) {
        int sentinel = GraphLayoutBase.sentinel;
        GraphLayoutBase lookupGraph;
        Object lookupKey;
        edgeLabels:
        {
            // An edge map is built only when no provider is registered under the key yet, so an
            // existing map is reused as it is. restoreLabelLayouts later removes only maps created
            // here.
            if(graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) == null && this.isEdgeLabelPlacing()) {
                this.edgeLabelLayouts = graph.createEdgeMap();
                graph.addDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, this.edgeLabelLayouts);
                EdgeCursor edges = graph.edges();
                nextEdge:
                while(true) {
                    boolean flag = edges.ok();
                    scanEdge:
                    while(flag) {
                        Edge edge = edges.edge();
                        NodeBox sourceBox = graph.getNodeLayout(edge.source());
                        NodeBox targetBox = graph.getNodeLayout(edge.target());
                        EdgeLayout edgeLayout = graph.getEdgeLayout(edge);
                        lookupGraph = graph;
                        lookupKey = edge;
                        if(sentinel != 0) {
                            break edgeLabels;
                        }

                        Bond[] labels = graph.edgePorts(edge);
                        Bend[] layouts = new Bend[labels.length];
                        int index = 0;
                        while(index < labels.length) {
                            // The label model turns the label's size and its user object, used as
                            // the model parameter, into an absolute box for the current edge path
                            // and end-node boxes.
                            LabelBox geometry = labels[index].getEdgeLabelModel().getLabelPlacement(labels[index].getLabelGeometry().getSize(), edgeLayout, sourceBox, targetBox, labels[index].getUserObject());
                            flag = this.edgeLabelsFlipped;
                            if(sentinel != 0) {
                                continue scanEdge;
                            }

                            // The up vector is set to (0, -1) and the center is then put back, so
                            // the box turns about its own center instead of moving.
                            if(flag) {
                                Point center = geometry.getCenter();
                                geometry.setUpVector(0.0D, -1.0D);
                                geometry.setCenter(center);
                            }

                            // stored relative to the center of the source node
                            layouts[index] = new Bend(geometry.moveBy(-(sourceBox.getX() + sourceBox.getWidth() * 0.5D), -(sourceBox.getY() + sourceBox.getHeight() * 0.5D)), labels[index].getPreferredPlacement());
                            ++index;
                            if(sentinel != 0) {
                                break;
                            }
                        }

                        // Every visited edge gets an array, empty when it has no labels, so later
                        // lookups for these edges find an array.
                        this.edgeLabelLayouts.set(edge, layouts);
                        edges.next();
                        if(sentinel != 0) {
                            break;
                        }

                        continue nextEdge;
                    }

                    break;
                }
            }

            lookupGraph = graph;
            lookupKey = LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY;
        }

        // Node labels are recorded the same way, but relative to their own node's center and with
        // no placement flags in the Bend.
        if(lookupGraph.getDataProvider(lookupKey) == null && this.isNodeLabelPlacing()) {
            this.nodeLabelLayouts = graph.createNodeMap();
            graph.addDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY, this.nodeLabelLayouts);
            NodeCursor nodes = graph.nodes();
            nextNode:
            while(true) {
                boolean flag = nodes.ok();
                while(flag) {
                    Node node = nodes.node();
                    NodeBox nodeBox = graph.getNodeLayout(node);
                    EdgeInfo[] labels = graph.getNodeLabels(node);
                    Bend[] layouts = new Bend[labels.length];
                    int index = 0;
                    while(true) {
                        if(index < labels.length) {
                            LabelBox geometry = labels[index].getNodeLabelModel().getLabelPlacement(labels[index].getLabelGeometry().getSize(), nodeBox, labels[index].getUserObject());
                            flag = this.nodeLabelsFlipped;
                            if(sentinel != 0) {
                                break;
                            }

                            if(flag) {
                                Point center = geometry.getCenter();
                                geometry.setUpVector(0.0D, -1.0D);
                                geometry.setCenter(center);
                            }

                            // stored relative to the center of the node
                            layouts[index] = new Bend(geometry.moveBy(-(nodeBox.getX() + nodeBox.getWidth() * 0.5D), -(nodeBox.getY() + nodeBox.getHeight() * 0.5D)));
                            ++index;
                            if(sentinel == 0) {
                                continue;
                            }
                        }

                        this.nodeLabelLayouts.set(node, layouts);
                        nodes.next();
                        if(sentinel != 0) {
                            return;
                        }

                        continue nextNode;
                    }
                }

                return;
            }
        }

    }

    /**
     * Only maps this instance created are removed and disposed, so a provider registered by
     * another component stays in place. The fields are reset to null so the next run starts
     * without them and cannot dispose them twice.
     */
    private void restoreLabelLayouts(GraphLayoutBase graph) {
        if(this.edgeLabelLayouts != null) {
            graph.removeDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
            graph.disposeEdgeMap(this.edgeLabelLayouts);
            this.edgeLabelLayouts = null;
        }

        if(this.nodeLabelLayouts != null) {
            graph.removeDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
            graph.disposeNodeMap(this.nodeLabelLayouts);
            this.nodeLabelLayouts = null;
        }

    }

    private void applyLabelLayouts(GraphLayoutBase graph) {
        int sentinel = GraphLayoutBase.sentinel;
        DataMap2 edgeLayouts = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
        DataMap2 nodeLayouts = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
        // Nothing is written back when neither map is registered or when both update flags are
        // off.
        if(edgeLayouts == null && nodeLayouts == null) {
            return;
        }

        if(!this.edgeLabelUpdate && !this.nodeLabelUpdate) {
            return;
        }

        // Walks every node once: phase 0 writes its node labels, then phase 1 writes the labels of
        // its outgoing edges, so each edge is reached once, through its source node.
        NodeCursor nodes = graph.nodes();
        while(nodes.ok()) {
            Node node = nodes.node();
            Bend[] layouts = null;
            // 0: node labels of the current node, 1: labels of its outgoing edges
            int phase;
            if(nodeLayouts != null && this.nodeLabelUpdate) {
                layouts = (Bend[])nodeLayouts.get(node);
                phase = 0;
            } else {
                phase = 1;
            }

            update:
            while(true) {
                if(phase == 0) {
                    Bend[] storedLayouts = layouts;
                    EdgeInfo[] labels = graph.getNodeLabels(node);
                    // Stored layouts are applied only when their count still matches the node's
                    // labels, so a node whose labels were added or removed since initLabelLayouts
                    // keeps its user objects unchanged.
                    if(storedLayouts != null && labels != null && storedLayouts.length == labels.length) {
                        int index = 0;
                        while(index < labels.length) {
                            this.applyNodeLabel(graph, node, labels[index], storedLayouts[index]);
                            ++index;
                            if(sentinel != 0) {
                                break update;
                            }

                            if(sentinel != 0) {
                                phase = 1;
                                continue update;
                            }
                        }

                        phase = 1;
                        continue;
                    }

                    phase = 1;
                    continue;
                }

                // Edge labels follow the same rule: a missing array or a changed label count skips
                // that edge.
                if(edgeLayouts != null && this.edgeLabelUpdate) {
                    Edge edge = node.firstOutEdge();
                    outEdges:
                    do {
                        if(edge == null) {
                            break;
                        }

                        Bend[] storedLayouts = (Bend[])edgeLayouts.get(edge);
                        Bond[] labels = graph.edgePorts(edge);
                        layouts = storedLayouts;
                        if(sentinel != 0) {
                            phase = 0;
                            continue update;
                        }

                        if(layouts != null && labels != null && storedLayouts.length == labels.length) {
                            int index = 0;
                            do {
                                if(index >= labels.length) {
                                    break;
                                }

                                this.applyEdgeLabel(graph, edge, labels[index], storedLayouts[index]);
                                ++index;
                                if(sentinel != 0) {
                                    continue outEdges;
                                }
                            } while(sentinel == 0);
                        }

                        edge = edge.nextOutEdge();
                    } while(sentinel == 0);
                }

                nodes.next();
                break;
            }

            if(sentinel != 0) {
                return;
            }
        }
    }

    /**
     * Reverses the offset taken in initLabelLayouts, using the source node's position after the
     * delegate ran. For example, a stored box at (-5, 8) on a source now centered at (100, 60)
     * lands at (95, 68). The label model then derives the parameter for that box on the new edge
     * path, and it becomes the user object that the next initLabelLayouts reads back.
     */
    private void applyEdgeLabel(GraphLayoutBase graph, Edge edge, Bond label, Bend layout) {
        NodeBox sourceBox = graph.getNodeLayout(edge.source());
        LabelBox geometry = layout.getGeometry().moveBy(sourceBox.getX() + sourceBox.getWidth() * 0.5D, sourceBox.getY() + sourceBox.getHeight() * 0.5D);
        label.setUserObject(label.getEdgeLabelModel().createModelParameter(geometry, graph.getEdgeLayout(edge), sourceBox, graph.getNodeLayout(edge.target())));
    }

    /**
     * Same as applyEdgeLabel for a node label, measured from that node's new center.
     */
    private void applyNodeLabel(GraphLayoutBase graph, Node node, EdgeInfo label, Bend layout) {
        NodeBox nodeBox = graph.getNodeLayout(node);
        LabelBox geometry = layout.getGeometry().moveBy(nodeBox.getX() + nodeBox.getWidth() * 0.5D, nodeBox.getY() + nodeBox.getHeight() * 0.5D);
        label.setUserObject(label.getNodeLabelModel().createModelParameter(geometry, nodeBox));
    }

    public boolean isEdgeLabelUpdate() {
        return this.edgeLabelUpdate;
    }

    public void setEdgeLabelUpdate(boolean edgeLabelUpdate) {
        this.edgeLabelUpdate = edgeLabelUpdate;
    }

    public boolean isNodeLabelUpdate() {
        return this.nodeLabelUpdate;
    }

    public void setNodeLabelUpdate(boolean nodeLabelUpdate) {
        this.nodeLabelUpdate = nodeLabelUpdate;
    }

    public boolean isNodeLabelPlacing() {
        return this.nodeLabelPlacing;
    }

    public void setNodeLabelPlacing(boolean nodeLabelPlacing) {
        this.nodeLabelPlacing = nodeLabelPlacing;
    }

    public boolean isEdgeLabelPlacing() {
        return this.edgeLabelPlacing;
    }

    public void setEdgeLabelPlacing(boolean edgeLabelPlacing) {
        this.edgeLabelPlacing = edgeLabelPlacing;
    }
}
