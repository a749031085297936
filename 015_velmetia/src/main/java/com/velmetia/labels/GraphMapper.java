/*
 * Builds a layout graph that mirrors a DataGraph and its LayoutModel. Each source node and edge
 * gets a mapped Node or Edge with copied layout and bindings, and the link is recorded both ways,
 * in nodeOrigins/edgeOrigins and in mappedElements. Each data key of the source graph is exposed
 * through an accessor that turns a mapped element back into its origin before it reads. refresh
 * brings the mapped graph back in line with the current source graph, and writeBack copies
 * geometry and binding values from the mapped elements into the source model.
 */
package com.velmetia.labels;

import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.DataGraph;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.util.Accessor;
import com.velmetia.obf.util.context.Context;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GraphMapper extends GraphLayoutBase {
    private NodeMap nodeLayouts;
    private EdgeMap edgeLayouts;
    private NodeMap nodeBindings;
    private EdgeMap edgeBindings;

    /**
     * These are reverse lookups from each copied node binding (and, below, each edge binding) to
     * the mapped element it was made for; in this class entries are only added, in mapNode and
     * mapEdge.
     */
    private Map nodeOfBinding = new HashMap();
    private Map edgeOfBinding = new HashMap();

    private NodeMap nodeOrigins;
    private EdgeMap edgeOrigins;
    /**
     * Maps each source node and edge to its latest mapped counterpart; remapping an origin
     * overwrites its entry, and nodes and edges share this one map.
     */
    private Map mappedElements;

    private DataGraph sourceGraph;
    private LayoutModel sourceModel;

    /**
     * The same object serves as both the source graph and the source layout model.
     */
    public GraphMapper(GraphLayoutBase graph) {
        this(graph, graph);
    }

    public GraphMapper(DataGraph graph, LayoutModel layout) {
        super();
        sourceGraph = graph;
        sourceModel = layout;
        nodeLayouts = createNodeMap();
        nodeBindings = createNodeMap();
        edgeLayouts = createEdgeMap();
        edgeBindings = createEdgeMap();
        nodeOrigins = createNodeMap();
        edgeOrigins = createEdgeMap();
        mappedElements = new HashMap();
        // Nodes are mapped before edges because mapEdge looks up the mapped endpoints in
        // mappedElements.
        mapNodes(graph);
        mapEdges(graph);
        registerDataMaps(graph);

        // For a mapped Node this accessor returns the source NODE_ORIGIN value of its origin, or
        // the origin itself when the source graph has no such data map; any other owner, or a node
        // without an origin, gives null.
        final DataMap2 nodeDataMap = graph.getDataMap(LayoutStage.NODE_ORIGIN);
        registerAccessor(LayoutStage.NODE_ORIGIN, new Accessor() {
            private final DataMap2 dataMap = nodeDataMap;

            public Object get(Object owner) {
                if (owner instanceof Node) {
                    Object origin = nodeOriginsOf(GraphMapper.this).get(owner);
                    if (origin != null) {
                        return (dataMap != null) ? dataMap.get(origin) : origin;
                    }
                }

                return null;
            }
        });

        final DataMap2 edgeDataMap = graph.getDataMap(LayoutStage.EDGE_ORIGIN);
        // This does the same for mapped edges under EDGE_ORIGIN.
        registerAccessor(LayoutStage.EDGE_ORIGIN, new Accessor() {
            private final DataMap2 dataMap = edgeDataMap;

            public Object get(Object owner) {
                if (owner instanceof Edge) {
                    Object origin = edgeOriginsOf(GraphMapper.this).get(owner);
                    if (origin != null) {
                        return (dataMap != null) ? dataMap.get(origin) : origin;
                    }
                }

                return null;
            }
        });
    }

    private void registerDataMaps(DataGraph graph) {
        for (Object key : graph.getDataKeys()) {
            DataMap2 dataMap = graph.getDataMap(key);
            // Each source data map is wrapped in an OriginLookup so that readers can query it with
            // mapped nodes and edges.
            registerAccessor(key, new OriginLookup(dataMap));
        }
    }

    private void mapEdges(DataGraph graph) {
        for (Iterator edges = graph.getEdges(); edges.hasNext();)
            mapEdge(edges.next());
    }

    /**
     * Creates a mapped edge between the mapped endpoints, links it with its origin, and copies the
     * source route into a new EdgeRoute. Each source Bond becomes an EdgeBindingImpl carrying its
     * route, value, owner and second route, and is registered in edgeOfBinding; a repeat call for
     * the same origin makes another edge and repoints mappedElements to it.
     */
    public Edge mapEdge(Object edge) {
        Edge mapped = createEdge((Node) mappedElements.get(sourceGraph.getSource(edge)),
                                 (Node) mappedElements.get(sourceGraph.getTarget(edge)));
        edgeOrigins.set(mapped, edge);
        mappedElements.put(edge, mapped);

        // The EdgeRoute copy has its own point list, so edits to the mapped route do not change
        // the source route's list until writeBack.
        edgeLayouts.set(mapped, new EdgeRoute(sourceModel.getEdgeLayout(edge)));

        Bond[] bindings = sourceModel.getEdgeBindings(edge);
        Bond[] impls = new Bond[bindings.length];
        for (int i = 0, n = impls.length; i < n; i++) {
            EdgeBindingImpl impl = new EdgeBindingImpl();
            impl.setRoute(bindings[i].getRoute());
            impl.setValue(bindings[i].getValue());
            impl.setOwner(bindings[i].getOwner());
            impl.setSecondRoute(bindings[i].getSecondRoute());
            impls[i] = impl;
            edgeOfBinding.put(impls[i], mapped);
        }

        edgeBindings.set(mapped, impls);
        return mapped;
    }

    /**
     * The context sends copy requests straight to mapNode and mapEdge, ignoring the source graph
     * and mapped endpoints it is given; new graphs are mappers over an empty MappedGraph, and the
     * copy hooks do nothing.
     */
    protected Context createContext() {
        return new Context() {
            public Node mapNode(Graph source, Node node) {
                return GraphMapper.this.mapNode(node);
            }

            public Edge mapEdge(Graph source, Node mappedSource, Node mappedTarget, Edge edge) {
                return GraphMapper.this.mapEdge(edge);
            }

            public Graph createGraph() {
                return new GraphMapper(new MappedGraph());
            }

            public void prepareCopy(Graph source, Graph target) {
            }

            public void finishCopy(Graph source, Graph target,
                                   Map sourceMap, Map targetMap) {
            }
        };
    }

    private void mapNodes(DataGraph graph) {
        for (Iterator nodes = graph.getNodes(); nodes.hasNext();)
            mapNode(nodes.next());
    }

    /**
     * Creates a mapped node and links it with its origin both ways. The source layout is wrapped
     * in a NodeBoxFactory, and each node binding is copied into a NodeBindingImpl (route, value,
     * owner) and registered in nodeOfBinding.
     */
    public Node mapNode(Object node) {
        Node mapped = createNode();
        mappedElements.put(node, mapped);
        nodeOrigins.set(mapped, node);
        nodeLayouts.set(mapped, new NodeBoxFactory(sourceModel.getNodeLayout(node)));

        EdgeInfo[] bindings = sourceModel.getNodeBindings(node);
        EdgeInfo[] impls = new EdgeInfo[bindings.length];
        for (int i = 0, n = impls.length; i < n; i++) {
            NodeBindingImpl impl = new NodeBindingImpl();
            impl.setRoute(bindings[i].getRoute());
            impl.setValue(bindings[i].getValue());
            impl.setOwner(bindings[i].getOwner());
            impls[i] = impl;
            nodeOfBinding.put(impls[i], mapped);
        }

        nodeBindings.set(mapped, impls);
        return mapped;
    }

    /**
     * Nodes are reconciled before edges, so edges remapped afterwards find the current mapped
     * endpoints in mappedElements.
     */
    public void refresh() {
        removeUnmappedNodes();
        removeUnmappedEdges();
    }

    /**
     * The origins of the mapped edges that are in this graph.
     */
    private Set getEdgeElements() {
        Set origins = new HashSet();
        for (EdgeCursor edges = edgeCursor(); edges.ok(); edges.next()) {
            Object origin = getEdgeOrigin(edges.edge());
            if (origin != null)
                origins.add(origin);
        }
        return origins;
    }

    /**
     * The origins of the mapped nodes that are in this graph.
     */
    private Set getNodeElements() {
        Set origins = new HashSet();
        for (NodeCursor nodes = nodeCursor(); nodes.ok(); nodes.next()) {
            Object origin = getNodeOrigin(nodes.node());
            if (origin != null)
                origins.add(origin);
        }
        return origins;
    }

    private void removeUnmappedEdges() {
        // Edges whose origin is not in the source graph are dropped,
        // origins without a live mapped edge are mapped again.
        Set known = new HashSet();
        // The current source edges are collected into a set, which the next loop checks each
        // mapped edge's origin against.
        for (Iterator origins = sourceGraph.getEdges(); origins.hasNext();)
            known.add(origins.next());

        for (EdgeCursor edges = edgeCursor(); edges.ok(); edges.next()) {
            Edge edge = edges.edge();
            Object origin = getEdgeOrigin(edge);
            if (!known.contains(origin))
                removeEdge(edge);
        }

        for (Iterator origins = known.iterator(); origins.hasNext();) {
            Object origin = origins.next();
            Edge mapped = getMappedEdge(origin);
            // An origin is mapped again when it was never mapped or when its mapped edge is no
            // longer in a graph, for example after the loop above removed it.
            if ((mapped == null) || (mapped.getGraph() == null))
                mapEdge(origin);
        }
    }

    private void removeUnmappedNodes() {
        // Same as removeUnmappedEdges, for the nodes.
        Set known = new HashSet();

        for (Iterator origins = sourceGraph.getNodes(); origins.hasNext();)
            known.add(origins.next());

        for (NodeCursor nodes = nodeCursor(); nodes.ok(); nodes.next()) {
            Node node = nodes.node();
            Object origin = getNodeOrigin(node);
            if (!known.contains(origin))
                removeNode(node);
        }

        // Any source node whose mapped node is missing or no longer in a graph is mapped afresh
        // through mapNode.
        for (Iterator origins = known.iterator(); origins.hasNext();) {
            Object origin = origins.next();
            Node mapped = getMappedNode(origin);
            if ((mapped == null) || (mapped.getGraph() == null))
                mapNode(origin);
        }
    }

    /**
     * A node created outside mapNode gets an empty NodeBoxFactory on first request, which is
     * stored so later calls return the same box.
     */
    public NodeBox getNodeBox(Node node) {
        NodeBox layout = (NodeBox)nodeLayouts.get(node);
        if (layout == null) {
            layout = new NodeBoxFactory();
            nodeLayouts.set(node, layout);
        }
        return layout;
    }

    public EdgeLayout getEdgePath(Edge edge) {
        EdgeLayout path = (EdgeLayout)edgeLayouts.get(edge);
        if (path == null) {
            path = new EdgeRoute();
            edgeLayouts.set(edge, path);
        }
        return path;
    }

    /**
     * A missing entry is replaced by a stored empty array, so callers can iterate without a null
     * check and repeat calls return the same instance.
     */
    public EdgeInfo[] getNodePorts(Node node) {
        EdgeInfo[] ports = (EdgeInfo[])nodeBindings.get(node);
        if (ports == null)
            nodeBindings.set(node, ports = new EdgeInfo[0]);
        return ports;
    }

    public Bond[] getEdgePorts(Edge edge) {
        Bond[] ports = (Bond[])edgeBindings.get(edge);
        if (ports == null)
            edgeBindings.set(edge, ports = new Bond[0]);
        return ports;
    }

    public Node getNodeOwner(EdgeInfo port) {
        return (Node)nodeOfBinding.get(port);
    }

    public Edge getEdgeOwner(Bond port) {
        return (Edge)edgeOfBinding.get(port);
    }

    /**
     * The returned model is keyed by origin objects. Each lookup turns the origin into its mapped
     * element through mappedElements and then uses this mapper's getters, so it reads the mapped
     * graph's layouts and bindings, not the source model's.
     */
    public LayoutModel createModel() {
        return new LayoutModel() {
            public NodeBox getNodeLayout(Object element) {
                return getNodeBox((Node)mappedElementsOf(GraphMapper.this).get(element));
            }

            public EdgeLayout getEdgeLayout(Object element) {
                return getEdgePath((Edge)mappedElementsOf(GraphMapper.this).get(element));
            }

            public EdgeInfo[] getNodeBindings(Object element) {
                return getNodePorts((Node)mappedElementsOf(GraphMapper.this).get(element));
            }

            public Bond[] getEdgeBindings(Object element) {
                return getEdgePorts((Edge)mappedElementsOf(GraphMapper.this).get(element));
            }

            public Rectangle computeBounds() {
                return GraphMapper.this.computeBounds();
            }
        };
    }

    /**
     * For each mapped node, the box size and then its location are copied onto the origin's
     * NodeBox, and binding values are copied by position. For each edge, start and end are set and
     * the bend points are either rebuilt or overwritten in place; only binding values go back, so
     * routes and owners in the source stay as they are.
     */
    public void writeBack() {
        for (NodeCursor nodes = nodeCursor(); nodes.ok(); nodes.next()) {
            Node node = nodes.node();
            Object origin = nodeOrigins.get(node);

            NodeBox source = getNodeBox(node);
            if (source != null) {
                NodeBox target = sourceModel.getNodeLayout(origin);
                target.setSize(source.getWidth(), source.getHeight());
                target.setLocation(source.getX(), source.getY());
            }

            EdgeInfo[] bindings = getNodePorts(node);
            if (bindings != null) {
                EdgeInfo[] mapped = sourceModel.getNodeBindings(origin);
                // Bindings are matched by index, relying on mapNode having copied them in the
                // source's order.
                for (int i = 0; i < mapped.length; i++)
                    mapped[i].setValue(bindings[i].getValue());
            }
        }

        for (EdgeCursor edges = edgeCursor(); edges.ok(); edges.next()) {
            Edge edge = edges.edge();
            Object origin = edgeOrigins.get(edge);

            EdgeLayout source = getEdgePath(edge);
            if (source != null) {
                EdgeLayout target = sourceModel.getEdgeLayout(origin);
                target.setStart(source.getStart());
                target.setEnd(source.getEnd());
                // For example, with 3 mapped bend points and 2 in the target, the target is
                // cleared and gets 3 new points; with equal counts each point is replaced through
                // setPoint.
                if (target.size() != source.size()) {
                    target.clearPoints();
                    for (int i = 0; i < source.size(); i++) {
                        Point sp = source.getPoint(i);
                        target.addPoint(sp.getX(), sp.getY());
                    }
                } else {
                    for (int i = 0; i < source.size(); i++) {
                        Point sp = source.getPoint(i);
                        target.setPoint(i, sp.getX(), sp.getY());
                    }
                }
            }

            Bond[] bindings = getEdgePorts(edge);
            if (bindings != null) {
                Bond[] mapped = sourceModel.getEdgeBindings(origin);
                for (int i = 0; i < mapped.length; i++)
                    mapped[i].setValue(bindings[i].getValue());
            }
        }
    }

    public Object getNodeOrigin(Node node) {
        return nodeOrigins.get(node);
    }

    public Object getOriginalEdge(Edge edge) {
        return getEdgeOrigin(edge);
    }

    public Object getEdgeOrigin(Edge Edge) {
        return edgeOrigins.get(Edge);
    }

    /**
     * origin must be a source node; a source edge's entry in the shared map would fail the cast.
     */
    public Node getMappedNode(Object origin) {
        return (Node)mappedElements.get(origin);
    }

    public Edge getMappedEdge(Object origin) {
        return (Edge)mappedElements.get(origin);
    }

    public DataGraph getSourceGraph() {
        return sourceGraph;
    }

    public LayoutModel getSourceModel() {
        return sourceModel;
    }

    /**
     * These return the live private maps, not copies, so the inner classes read the mapper's
     * current state.
     */
    static NodeMap nodeOriginsOf(GraphMapper mapper) {
        return mapper.nodeOrigins;
    }

    static EdgeMap edgeOriginsOf(GraphMapper mapper) {
        return mapper.edgeOrigins;
    }

    static Map mappedElementsOf(GraphMapper mapper) {
        return mapper.mappedElements;
    }


    /**
     * Wraps a source data map so that a read with a mapped Node or Edge uses its origin as the
     * key, while other objects pass through unchanged. A node or edge with no origin gives null,
     * 0, 0.0 or false without consulting the delegate.
     */
    class OriginLookup implements DataMap2 {
        DataMap2 delegate;

        OriginLookup(DataMap2 delegate) {
            this.delegate = delegate;
        }

        public Object get(Object owner) {
            Object key = resolveOrigin(owner);
            return (key != null) ? delegate.get(key) : null;
        }

        public int getInt(Object owner) {
            Object key = resolveOrigin(owner);
            return (key != null) ? delegate.getInt(key) : 0;
        }

        public double getDouble(Object owner) {
            Object key = resolveOrigin(owner);
            return (key != null) ? delegate.getDouble(key) : 0.0;
        }

        public boolean getBool(Object owner) {
            Object key = resolveOrigin(owner);
            return (key != null) ? delegate.getBoolean(key) : false;
        }

        Object resolveOrigin(Object owner) {
            if (owner instanceof Node)
                return nodeOriginsOf(GraphMapper.this).get((Node)owner);
            if (owner instanceof Edge)
                return edgeOriginsOf(GraphMapper.this).get((Edge)owner);
            return owner;
        }
    }
}
