/*
 * Keeps per-node boxes, per-edge routes and port arrays in graph maps, creating defaults on first
 * read, and keeps reverse maps from each port to the node or edge it is assigned to. Copies of the
 * graph are made through a Grouping context.
 */
package com.velmetia.labels;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.graph.PathCursor;
import com.velmetia.obf.util.context.Context;

import java.util.HashMap;
import java.util.Map;

public class MappedGraph extends GraphLayoutBase {
    private NodeMap nodeLayouts;
    private EdgeMap edgeLayouts;
    protected NodeMap nodeBindings;
    protected EdgeMap edgeBindings;

    /**
     * These are kept in step only by setNodePorts and setEdgePorts; the empty arrays stored by the
     * lazy getters add nothing to them.
     */
    protected Map bindingNodes = new HashMap();
    protected Map bindingEdges = new HashMap();

    public MappedGraph() {
        super();
        nodeLayouts = createNodeMap();
        nodeBindings = createNodeMap();
        edgeLayouts = createEdgeMap();
        edgeBindings = createEdgeMap();
    }

    public MappedGraph(GraphLayoutBase src) {
        this(src, src.nodeCursor());
    }

    /**
     * Layout and port maps start empty here; this constructor copies none of src's boxes, routes
     * or ports.
     */
    public MappedGraph(GraphLayoutBase src, PathCursor cursor) {
        super(src, cursor);
        nodeLayouts = createNodeMap();
        edgeLayouts = createEdgeMap();
        nodeBindings = createNodeMap();
        edgeBindings = createEdgeMap();
    }

    protected Context createContext() {
        return new Grouping.GroupingContext();
    }

    public MappedGraph(MappedGraph src, PathCursor cursor) {
        this((GraphLayoutBase)src, cursor);
    }

    /**
     * The default box comes from createNodeLayout, which subclasses can override, just as
     * getEdgePath uses createEdgeLayout.
     */
    public NodeBox getNodeBox(Node node) {
        NodeBox layout = (NodeBox)nodeLayouts.get(node);
        if (layout == null) {
            layout = createNodeLayout();
            nodeLayouts.set(node, layout);
        }
        return layout;
    }

    public void setNodeBox(Node node, NodeBox layout) {
        nodeLayouts.set(node, layout);
    }

    public void setEdgeLayout(Edge edge, EdgeLayout path) {
        edgeLayouts.set(edge, path);
    }

    public EdgeLayout getEdgePath(Edge Edge) {
        EdgeLayout path = (EdgeLayout)edgeLayouts.get(Edge);
        if (path == null) {
            path = createEdgeLayout();
            edgeLayouts.set(Edge, path);
        }
        return path;
    }

    public EdgeInfo[] getNodePorts(Node node) {
        EdgeInfo[] ports = (EdgeInfo[])nodeBindings.get(node);

        if (ports == null)
            nodeBindings.set(node, ports = new EdgeInfo[0]);
        return ports;
    }

    public void setNodePorts(Node node, EdgeInfo port) {
        EdgeInfo[] bindings = new EdgeInfo[1];
        bindings[0] = port;

        setNodePorts(node, bindings);
    }

    /**
     * The old array's ports are first removed from bindingNodes, so getNodeOwner stops reporting
     * this node for them, and then each new port is registered. A port given to two nodes maps to
     * the one set last, and replacing either node's ports later drops the port from bindingNodes.
     */
    public void setNodePorts(Node node, EdgeInfo[] ports) {
        Object oldPorts = nodeBindings.get(node);
        if (oldPorts instanceof EdgeInfo[]) {
            EdgeInfo[] oldBindings = (EdgeInfo[])oldPorts;
            for (int i = 0; i < oldBindings.length; i++) {
                EdgeInfo binding = oldBindings[i];
                bindingNodes.remove(binding);
            }
        }

        nodeBindings.set(node, ports);
        for (int i = 0; i < ports.length; i++) {
            EdgeInfo binding = ports[i];
            bindingNodes.put(binding, node);
        }
    }

    /**
     * Works like setNodePorts, but for edges, using bindingEdges.
     */
    public void setEdgePorts(Edge Edge, Bond[] ports) {
        Object oldPorts = edgeBindings.get(Edge);
        if (oldPorts instanceof Bond[]) {
            Bond[] oldBindings = (Bond[])oldPorts;
            for (int i = 0; i < oldBindings.length; i++) {
                Bond binding = oldBindings[i];
                bindingEdges.remove(binding);
            }
        }

        edgeBindings.set(Edge, ports);
        for (int i = 0; i < ports.length; i++) {
            Bond binding = ports[i];
            bindingEdges.put(binding, Edge);
        }
    }

    public Bond[] getEdgePorts(Edge Edge) {
        Bond[] ports = (Bond[])edgeBindings.get(Edge);
        if (ports == null)
            edgeBindings.set(Edge, ports = new Bond[0]);
        return ports;
    }

    public Node getNodeOwner(EdgeInfo port) {
        return (Node)bindingNodes.get(port);
    }

    public Edge getEdgeOwner(Bond port) {
        return (Edge)bindingEdges.get(port);
    }

    /**
     * These factory hooks supply the default route and box that the lazy getters store.
     */
    protected EdgeLayout createEdgeLayout() {
        return new EdgeRoute();
    }

    protected NodeBox createNodeLayout() {
        return new NodeBoxFactory();
    }
}
