/*
 * Lays out a rooted tree by giving every node a subtree shape made of four contour envelopes and
 * placing parents around their children's shapes from the leaves upward. doLayoutCore checks the
 * graph is a tree, points edges away from the root and swaps port data, picks per node a
 * TreeLayoutPhase, a NodeArranger and a child comparator from graph data or from defaults, and
 * builds all shapes bottom-up. It then pushes the accumulated shifts from the root down and
 * commits each node's edge routes. When compaction data is present and enabled, group nodes are
 * hidden, each group is tied to the common ancestor of its visible members, and that ancestor's
 * layouter is wrapped in CompactionLayouter instances. The node maps, data wrappers and the graph
 * field exist only during doLayoutCore and are released in its finally blocks.
 */
package com.velmetia.obf.treelayout;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.GraphException;
import com.velmetia.obf.graph.IntSink;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.compaction.CompactionGraph;
import com.velmetia.obf.compaction.CompactionKeys;
import com.velmetia.obf.compaction.EdgeReset;
import com.velmetia.obf.envelope.Envelope;
import com.velmetia.obf.geometry.Metrics;
import com.velmetia.obf.geometry.Point;
import com.velmetia.labels.AbstractLayouter2;
import com.velmetia.labels.Bend;
import com.velmetia.labels.Direction;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LabelLayoutDecorator;
import com.velmetia.labels.LabelLayoutKeys;
import com.velmetia.labels.LabelLayouter;
import com.velmetia.labels.LayoutCleaner;
import com.velmetia.labels.LayoutKeys;
import com.velmetia.labels.NodeBox;
import com.velmetia.labels.NodeBoxFactory;
import com.velmetia.labels.OrthogonalRouter;
import com.velmetia.obf.partition.ComponentUtil;
import com.velmetia.obf.partition.TreeUtil;
import com.velmetia.obf.util.Accessor;
import com.velmetia.obf.util.ArrayWrappers;
import com.velmetia.obf.util.ContourGroup;
import com.velmetia.obf.util.DataMapWrapper;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class TreeLayouter2 extends AbstractLayouter2
{
    // / /////////////////////////////////////
    // / + Processor keys
    // / /////////////////////////////////////
    /**
     * Data provider key for the {@link TreeLayoutPhase} of single nodes.
     */
    public final static Object NODE_PLACER_KEY = "y.layout.tree.GenericTreeLayouter.NODE_PLACER_DPKEY";

    /**
     * Data provider key for the {@link NodeArranger} of single nodes.
     */
    public final static Object PORT_ASSIGNMENT_KEY = "y.layout.tree.GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY";

    /**
     * Data provider key for the child comparator of single nodes.
     */
    public final static Object CHILD_COMPARATOR_KEY = "y.layout.tree.GenericTreeLayouter.CHILD_COMPARATOR_DPKEY";
    /**
     * Maps each node to its SubtreeShape; filled leaf-first in positionSubtrees and read through
     * getShape and centerMapper.
     */
    private NodeMap shapes;
    /**
     * Depth per node, passed to assignSides and cast to a byte for createBinding and edge label
     * placement.
     */
    private NodeMap depths;
    /**
     * Gap handed to TreeLabelDecorator when edge labels are placed around a subtree.
     */
    private double labelGap = 2;
    /**
     * Builds a fresh single-node shape on each lookup by calling createShapeForNode.
     */
    private DataMap2 shapeMapper;
    /**
     * Returns the shape already stored for a node, so layouters can reach the finished child
     * shapes.
     */
    private DataMap2 centerMapper;
    /**
     * Wraps the NODE_PLACER_KEY data, whose values are read as TreeLayoutPhase instances in
     * getNodeLayouterOf.
     */
    private DataMapWrapper nodeLayouters;
    /**
     * Wraps the PORT_ASSIGNMENT_KEY data, whose values are read as NodeArranger instances in
     * getNodePlacerOf.
     */
    private DataMapWrapper nodePlacers;
    private DataMapWrapper childComparators;
    /**
     * Source-port data of the edges, rewritten by storePortData whenever an edge is reversed.
     */
    private DataMapWrapper leftPorts;
    /**
     * Target-port data of the edges, the counterpart of leftPorts.
     */
    private DataMapWrapper rightPorts;
    /**
     * The graph being laid out; set at the start of doLayoutCore and cleared again in its finally
     * block.
     */
    protected GraphLayoutBase graph;
    /**
     * Default layouter for nodes that have at least one child.
     */
    private TreeLayoutPhase innerNodeLayouter;
    /**
     * Default layouter for nodes without children.
     */
    private TreeLayoutPhase leafNodeLayouter = new LeafLayouter();
    /**
     * Fallback placer when a node has no NODE_PLACER data of its own under PORT_ASSIGNMENT_KEY.
     */
    private NodeArranger defaultNodePlacer;
    /**
     * The default child comparator.
     * @see #getChildComparator()
     * @see #setChildComparator(Comparator)
     */
    private Comparator childComparator;
    /**
     * When set, createShapeForNode places node labels into each single-node shape.
     */
    private boolean nodeLabeling;
    /**
     * When set, edge labels are placed around each subtree and label bends are made absolute
     * before routes are committed.
     */
    private boolean edgeLabeling;
    /**
     * Whether the compaction data of the graph is taken into account during layout.
     * Enabled by default.
     * @see #isCompactEdges()
     * @see #setCompactEdges(boolean)
     */
    private boolean compactEdges = true;
    /**
     * Maps a representative tree node to the list of compaction groups tied to it, in the order
     * they were processed.
     */
    private NodeMap groupMembers;
    /**
     * Maps each compaction group node to its representative tree node.
     */
    private NodeMap groupOf;
    /**
     * Compaction structure of the current graph; non-null only while a compacting layout runs.
     */
    private CompactionGraph compactionGraph;


    /**
     * Create a new TreeLayouter instance.
     */
    public TreeLayouter2()
    {
        // A new shape per call, so a layouter may change it without touching any stored shape.
        shapeMapper = new Accessor(){
            @Override
            public Object get(Object item)
            {
                Node v = (Node) item;
                return createShapeForNode(v);
            }
        };


        // Unlike shapeMapper this returns the shape stored by positionSubtrees, or null if the
        // node has none yet.
        centerMapper = new Accessor(){
            @Override
            public Object get(Object item)
            {
                return getShape((Node) item);
            }
        };
        childComparator = null;
        defaultNodePlacer = new EndpointDecorator();
        innerNodeLayouter = new TreeLayout();
        // The parallel edge layouter is only used while compaction is off; setCompactEdges keeps
        // the two settings in step.
        setParallelEdgeLayouterEnabled(!isCompactEdges());
    }


    public boolean isCompactEdges()
    {
        return compactEdges;
    }


    /**
     * Specifies whether the compaction data of the graph is taken into account
     * during layout.
     * @param compactEdges Whether the compaction data is used.
     * @see #isCompactEdges()
     */
    public void setCompactEdges(boolean compactEdges)
    {
        this.compactEdges = compactEdges;
        // Keeps the parallel edge layouter off exactly when compaction data is used.
        setParallelEdgeLayouterEnabled(!compactEdges);
    }


    /**
     * This implementation returns <code>true</code> if the graph is a tree.
     * If {@link #isCompactEdges()} is <code>true</code> and the graph carries
     * compaction data, compactable nodes of the compacted layers are hidden
     * during the check.
     *
     * @param graph
     * @return true iff the graph is tree
     */
    @Override
    protected boolean canLayoutCore(GraphLayoutBase graph)
    {
        return isTree(graph, isCompactEdges());
    }


    /**
     * Returns false for null; otherwise may hide nodes temporarily and always unhides them before
     * returning.
     */
    static boolean isTree(GraphLayoutBase graph, boolean compactEdges)
    {
        if (graph == null)
            return false;

        ContourGroup cg = null;
        // Compact nodes are hidden only when compaction is wanted and the graph carries compaction
        // data.
        if (compactEdges && CompactionGraph.hasCompactionData(graph))
        {
            cg = new ContourGroup(graph);
            DataMap2 layerInfo = graph.getDataProvider(CompactionKeys.GROUP_LAYER_KEY);
            // Holds the GROUP_LAYER value of every node; a compact node is hidden only if its own
            // LAYER value is among them.
            HashSet layersOfCompactNodes = new HashSet();

            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
            {
                Node v = nc.node();
                layersOfCompactNodes.add(layerInfo.get(v));
            }

            DataMap2 layerdp = graph.getDataProvider(CompactionKeys.LAYER_KEY);
            DataMap2 dp = graph.getDataProvider(CompactionKeys.COMPACT_NODE_KEY);
            NodeCursor nc = graph.nodes();
            // Walks all nodes and hides each compact node whose layer occurs in the set; the walk
            // ends once the cursor is exhausted.
            do
            {
                if (!nc.ok())
                {
                    break;
                }

                Node v = nc.node();
                if (dp.getBool(v) && layersOfCompactNodes.contains(layerdp.get(v)))
                    cg.hideNode(v);

                nc.next();
            } while (!Flags.stop);

        }
        // The check runs on the graph with those nodes hidden, so compactable nodes may break tree
        // structure without failing it.
        boolean result = TreeUtil.isTree(graph);
        if (cg != null)
        {
            cg.unhideAll();
        }
        return result;
    }


    /**
     * Collects the group nodes of the compaction hierarchy, reached only through group nodes, with
     * nested groups ahead of their enclosing groups.
     */
    private NodeList collectCompactNodes(CompactionGraph compGraph)
    {
        NodeList result = new NodeList();
        NodeList bfsQueue = compGraph.getChildren(compGraph.getRoot());
        while (!bfsQueue.isEmpty())
        {
            Node v = bfsQueue.popNode();
            // Non-group children are dropped and not expanded, so groups below them are never
            // reached.
            if (compGraph.isGroupNode(v))
            {
                result.add(v);
                bfsQueue.addAll(compGraph.getChildren(v));
            }
        }
        // A group is added before any of its children is queued, so descendants always follow
        // their ancestors; reversing puts the deepest groups first.
        result.reverse();
        return result;
    }


    /**
     * Layout the given graph.
     */
    @Override
    protected void doLayoutCore(GraphLayoutBase graph)
    {
        // graph integrity check
        if (!canLayoutCore(graph))
        {
            // Thrown before any state is touched, so no cleanup is needed on this path.
            throw new GraphException("Graph is not a tree");
        }

        // compaction is used only if enabled and present in the graph
        boolean compact = CompactionGraph.hasCompactionData(graph) && compactEdges;

        // Reset so getNodeLayouterOf does not wrap layouters when this run does not compact.
        compactionGraph = null;
        NodeList compactMembers = null;
        ContourGroup cg = null;

        if (compact)
        {
            compactionGraph = new CompactionGraph(graph);
            compactMembers = collectCompactNodes(compactionGraph);
            cg = new ContourGroup(graph);
            // Group nodes are hidden for the whole layout and are restored only in the finally
            // block or in the else branch.
            cg.hideNodes(compactMembers);
        }

        // The layout is skipped only when compaction is on, hiding the groups left the graph
        // empty, and at least one group was hidden.
        if (!compact || !graph.isEmpty() || compactMembers.isEmpty())
        {
            // initialize member and track changes
            this.graph = graph;
            shapes = graph.createNodeMap();
            depths = graph.createNodeMap();
            try
            {
                // The wrappers read per-node settings from the graph; each is disposed in the
                // outer finally block.
                nodeLayouters = DataMapWrapper.forNodes(graph, NODE_PLACER_KEY);

                nodePlacers = DataMapWrapper
                        .forNodes(graph, PORT_ASSIGNMENT_KEY);


                childComparators = DataMapWrapper
                        .forNodes(graph, CHILD_COMPARATOR_KEY);


                leftPorts = DataMapWrapper.forEdges(
                        graph, LayoutKeys.SOURCE_PORT_KEY);
                rightPorts = DataMapWrapper.forEdges(graph, LayoutKeys.TARGET_PORT_KEY);

                // Returns the edges that were reversed; the same list is passed to storePortData
                // before and after layout.
                final EdgeList edges = prepareGraph();
                // Reverses those edges and swaps their port data; the call in the inner finally
                // block undoes this.
                storePortData(edges);
                try
                {
                    final Node root = TreeUtil.findRoot(graph);

                    final List boxes;
                    if (compact)
                    {
                        // Layer index from the root, used below as node depth when searching
                        // common ancestors.
                        NodeMap componentId = assignComponents(graph, root);
                        groupMembers = graph.createNodeMap();
                        groupOf = graph.createNodeMap();
                        // compactMembers lists the deepest groups first, so each representative's
                        // group list keeps that order.
                        for (NodeCursor nc = compactMembers.nodes(); nc.ok(); nc
                                .next())
                        {
                            Node v = nc.node();
                            NodeList nonCompactChildren = getNonCompactChildren(v, compactionGraph);
                            // Groups without a non-compact inner node get no representative and
                            // play no part in the layout.
                            if (!nonCompactChildren.isEmpty())
                            {
                                // For example a group whose visible members are siblings b and c
                                // under node a gets a as representative; once the root is reached
                                // the search stops.
                                Node rep = commonAncestorOf(root, nonCompactChildren, componentId);
                                groupOf.set(v, rep);
                                if (groupMembers.get(rep) == null)
                                {
                                    NodeList group = new NodeList(v);
                                    groupMembers.set(rep, group);
                                } else
                                    ((NodeList) groupMembers.get(rep)).add(v);
                            }
                        }
                        // Must run after groupMembers is filled, since it asks getNodeLayouterOf,
                        // which wraps representatives with compaction layouters.
                        boxes = collectLayoutItems(root, graph);
                    } else
                    {
                        boxes = collectLayoutItems(root, graph);
                    }

                    if (compact && !compactMembers.isEmpty())
                    {
                        // Port spacing is applied only if port info exists; applyNodeSpacing also
                        // needs insets data and does nothing without it.
                        if (graph.getDataProvider(PortGroup.PORT_INFO_KEY) != null)
                        {
                            applyNodeSpacing(compactMembers);
                        }
                    }
                    // Shapes are built and shifted after the routers exist, and the routes are
                    // committed only afterwards in applyItems.
                    positionSubtrees(root);
                    applyItems(graph, boxes);

                } finally
                {
                    // Runs even when layout fails, so edges always regain their direction, layout
                    // and port data.
                    storePortData(edges);
                    new LayoutCleaner().clean(graph);
                }
            } finally
            {
                if (compact)
                {
                    cg.unhideAll();
                    // With resetAll off, EdgeReset is applied to the graph after the hidden nodes
                    // are back.
                    EdgeReset er = new EdgeReset();
                    er.setResetAll(false);
                    er.apply(graph);
                    graph.disposeNodeMap(groupMembers);
                    graph.disposeNodeMap(groupOf);
                    compactionGraph.dispose();
                    compactionGraph = null;
                }

                // The wrappers are disposed and nulled, so the getters fall back to the defaults
                // outside a layout run.
                nodePlacers.dispose();
                nodePlacers = null;
                nodeLayouters.dispose();
                nodeLayouters = null;
                leftPorts.dispose();
                leftPorts = null;
                rightPorts.dispose();
                rightPorts = null;

                childComparators.dispose();
                childComparators = null;
                graph.disposeNodeMap(depths);
                graph.disposeNodeMap(shapes);
                depths = null;
                shapes = null;
                this.graph = null;
            }
        } else
        {
            // Nothing was laid out; only the hidden groups are restored and the compaction
            // structure released.
            cg.unhideAll();
            compactionGraph.dispose();
            compactionGraph = null;
        }
    }


    /**
     * Adds each group's left and right insets to the outermost visible members of the group, then
     * hands the summed margins to every node whose layouter is a PortGroup.
     */
    private void applyNodeSpacing(NodeList compactNodes)
    {
        final DataMap2 portGroup = graph.getDataProvider(PortGroup.PORT_INFO_KEY);
        final DataMap2 metricsMap = graph.getDataProvider(CompactionKeys.INSETS_KEY);
        if (portGroup != null && metricsMap != null)
        {
            // Margins are indexed by node index and start at zero, so a node bordering several
            // nested groups sums all their insets.
            NodeMap lMargin = ArrayWrappers.doubleMap(new double[graph.nodeIndexBound()]);
            NodeMap rMargin = ArrayWrappers.doubleMap(new double[graph.nodeIndexBound()]);
            Node rep = null;
            for (NodeCursor nc = compactNodes.nodes(); nc.ok(); nc.next())
            {
                rep = nc.node();
                Metrics m = Metrics.valueOf(metricsMap.get(rep));
                if (m != null)
                {
                    // For example members with port indices 0, 2 and 2 give leftBound holding the
                    // first node and rightBound holding both nodes with index 2.
                    int leftMostPort = Integer.MAX_VALUE;
                    int rightMostPort = Integer.MIN_VALUE;
                    NodeList leftBound = new NodeList();
                    NodeList rightBound = new NodeList();
                    for (NodeCursor nc2 = getNonCompactChildren(rep, compactionGraph).nodes(); nc2
                            .ok(); nc2.next())
                    {
                        Node v = nc2.node();
                        PortGroup.PortInfo pi = (PortGroup.PortInfo) portGroup.get(v);
                        if (pi != null)
                        {
                            // The larger index clears the previous right candidates, an equal
                            // index adds a tie.
                            if (pi.getPortIndex() >= rightMostPort)
                            {
                                if (pi.getPortIndex() > rightMostPort)
                                {
                                    rightMostPort = pi.getPortIndex();
                                    rightBound.clear();
                                }
                                rightBound.add(v);
                            }

                            // Same rule mirrored for the leftmost port index.
                            if (pi.getPortIndex() <= leftMostPort)
                            {
                                if (pi.getPortIndex() < leftMostPort)
                                {
                                    leftMostPort = pi.getPortIndex();
                                    leftBound.clear();
                                }
                                leftBound.add(v);
                            }
                        }
                    }
                    for (NodeCursor nc2 = leftBound.nodes(); nc2.ok(); nc2
                            .next())
                    {
                        final Node v = nc2.node();
                        lMargin.setDouble(v, lMargin.getDouble(v) + m.left);
                    }
                    for (NodeCursor nc2 = rightBound.nodes(); nc2.ok(); nc2
                            .next())
                    {
                        final Node v = nc2.node();
                        rMargin.setDouble(v, rMargin.getDouble(v) + m.right);
                    }

                }
            }
            // Second pass over all nodes, so margins from every group are complete before any node
            // applies them.
            for (NodeCursor nc2 = graph.nodes(); nc2.ok(); nc2.next())
            {
                rep = nc2.node();
                final PortGroup.PortInfo pi = (PortGroup.PortInfo) portGroup.get(rep);
                if (pi != null)
                {
                    final TreeLayoutPhase tlp = getNodeLayouterOf(rep);
                    // A CompactionLayouter is unwrapped one level so a PortGroup beneath it still
                    // receives the margins.
                    TreeLayoutPhase tlpAux = (tlp instanceof CompactionLayouter) ? ((CompactionLayouter) tlp)
                            .getInnerLayouter()
                            : tlp;
                    if (tlpAux instanceof PortGroup)
                    {
                        pi.apply(rep, this, ((PortGroup) tlpAux).getSettings(),
                                lMargin.getDouble(rep),
                                rMargin.getDouble(rep));
                    }

                }
            }
        }
    }


    /**
     * Gives each node the index of the layer it lies in when layers are built from rep; a child's
     * index is one more than its parent's in the directed tree.
     */
    private NodeMap assignComponents(Graph graph, Node rep)
    {
        NodeMap componentId = ArrayWrappers.intMap(new int[graph.nodeIndexBound()]);
        NodeList[] trees = ComponentUtil.getLayers(graph, new NodeList(rep));
        int cId = 0;
        for (; cId < trees.length; ++cId)
        {
            for (NodeCursor nc = trees[cId].nodes(); nc.ok(); nc.next())
            {
                final Node v = nc.node();
                componentId.setInt(v, cId);
            }
        }

        return componentId;
    }


    /**
     * Climbs the deeper node through its single incoming edge until both depths match, then climbs
     * both until they meet; every non-root node needs exactly one incoming edge and depths must be
     * consistent.
     */
    private static Node lowestCommonAncestor(Node v, Node w,
                                             NodeMap depths)
    {
        if (v == w)
            return v;

        Node vv = v;
        Node wv = w;

        // For example v at depth 1 and w at depth 3 lift w twice, to depth 1, before both climb
        // together.
        while (depths.getInt(vv) < depths.getInt(wv))
        {
            wv = wv.firstInEdge().source();

            if (Flags.stop)
            {
                break;
            }
        }

        while (depths.getInt(vv) > depths.getInt(wv))
        {
            vv = vv.firstInEdge().source();

            if (Flags.stop)
            {
                break;
            }
        }
        if (!Flags.stop)
            while (vv != wv)
            {
                vv = vv.firstInEdge().source();
                wv = wv.firstInEdge().source();

                if (Flags.stop)
                {
                    break;
                }
            }

        return vv;
    }


    /**
     * Returns the lowest common ancestor of all nodes in <code>nodes</code>,
     * or <code>root</code> as soon as the root is reached.
     */
    private static Node commonAncestorOf(Node root, NodeList nodes, NodeMap depths)
    {
        Node rep = nodes.firstNode();
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next())
        {
            final Node v = nc.node();
            rep = lowestCommonAncestor(rep, v, depths);
            if (Flags.stop)
            {
                break;
            }
            // The ancestor of the root and any node is the root, so the remaining nodes need no
            // check.
            if (rep == root)
            {
                rep = root;
                break;

            }

        }
        return rep;
    }


    /**
     * Returns the inner nodes of a group that are not compact nodes, in the order getInnerNodes
     * gives them.
     */
    private NodeList getNonCompactChildren(Node v, CompactionGraph compGraph)
    {
        final NodeList children = compGraph.getInnerNodes(v);
        final NodeList result = new NodeList();
        for (NodeCursor nc = children.nodes(); nc.ok(); nc.next())
        {
            final Node child = nc.node();
            if (!compGraph.isCompactNode(child))
                result.add(child);
        }
        return result;
    }


    /**
     * Runs three passes over the bottom-up order: root-first side assignment, leaf-first shape
     * building, and root-first propagation of shifts.
     */
    private void positionSubtrees(Node root)
    {
        // enable dx/dy differences during subtree placement

        final Node[] nodes = orderNodes(root);

        // collect node sides
        for (int j = nodes.length - 1; j >= 0; --j)
        {
            final Node node = nodes[j];
            // Leaves have no children to order or sides to assign.
            if (node.outDegree() > 0)
            {
                // assign an order to the node's children
                final Comparator c = getNodeChildComparator(node);
                if (c != null)
                {
                    // Children are sorted before assignSides, so sides are assigned in comparator
                    // order; a null comparator keeps the current edge order.
                    node.sortOutEdges(c);
                }

                TreeLayoutPhase layouter = getNodeLayouterOf(node);
                layouter.assignSides(node, depths);
            }
        }

        // build all shapes from leafs to root
        for (int j = 0; j < nodes.length; ++j)
        {
            final Node node = nodes[j];
            // Records each child's offset before the parent's shape is built, so computeDeltas can
            // measure how far building it moved the child.
            resetDeltas(node);
            SubtreeShape b = createShape(node);
            shapes.set(node, b);
            // Each child's delta now holds its movement during this parent's placement.
            computeDeltas(node);
        }

        // propagate deltas from the root down to the leafs
        for (int j = nodes.length - 1; j >= 0; --j)
        {
            final Node node = nodes[j];
            // The root has no parent, so it keeps its own delta and is shifted by zero.
            double dx = 0;
            double dy = 0;
            if (node != root)
            {
                final Node parent = node.firstInEdge().source();
                final SubtreeShape b = getShape(parent);
                dx = b.deltaX;
                dy = b.deltaY;
            }

            final SubtreeShape b = getShape(node);
            // For example a parent with total delta (5,3) and a child moved by (10,0) gives the
            // child a total of (15,3).
            b.deltaX += dx;
            b.deltaY += dy;

            // The shape moves by the parent's delta only, while the child's outgoing edge points
            // move by its own total delta.
            shiftSubtree(node, dx, dy);
        }


    }


    /**
     * Creates the layout items of all nodes of the tree in breadth-first order.
     */
    @SuppressWarnings({"unchecked"})
    private List collectLayoutItems(final Node root,
                                    final GraphLayoutBase graph)
    {
        // Each node is popped before any of its children is queued, so addFirst leaves every
        // node's router ahead of its parent's router in the result.
        final EdgeList2 layoutItems = new EdgeList2();
        final EdgeList2 pendingLeaves = new EdgeList2();

        pendingLeaves.add(root);

        while (!pendingLeaves.isEmpty())
        {

            final Node node = (Node) pendingLeaves.pop();
            final TreeLayoutPhase layouter = getNodeLayouterOf(node);
            final BendRouter router = layouter.createRouter(this, graph, node);
            // A layouter may return no router, in which case the node contributes no item but its
            // children are still visited.
            if (router != null)
            {
                router.routeSegments(nodeLayouters.getDataProvider(),
                        nodePlacers.getDataProvider(),
                        childComparators.getDataProvider());
                layoutItems.addFirst(router);
            }

            for (Edge edge = node.firstOutEdge(); edge != null; edge = edge
                    .nextOutEdge())
            {
                pendingLeaves.add(edge.target());
                if (Flags.stop)
                {
                    break;
                }
            }
        }

        // A copy in an ArrayList, read once by applyItems.
        return new ArrayList(layoutItems);
    }


    /**
     * Edge label bends are made absolute first, then every router commits its routes in list
     * order, with null items skipped.
     */
    private void applyItems(final GraphLayoutBase graph, final List layoutItems)
    {

        layoutEdgeLabels(graph);

        for (Iterator it = layoutItems.iterator(); it.hasNext(); )
        {
            BendRouter item = (BendRouter) it.next();
            if (item == null)
                continue;

            item.commitRoutes();

            if (Flags.stop)
            {
                break;
            }
        }
    }


    /**
     * Adds the box position of each edge's current target node to every label bend, turning
     * offsets into absolute points.
     */
    private void layoutEdgeLabels(final GraphLayoutBase graph)
    {
        if (edgeLabeling)
        {
            DataMap2 bendMap = graph
                    .getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);

            // Without label layout data there is nothing to move.
            if (bendMap == null)
            {
                return;
            }

            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
            {
                Edge e = ec.edge();
                final NodeBox pSrc = graph.nodeBox(e.target());
                Bend[] bends = (Bend[]) bendMap.get(e);
                if (bends != null)
                {
                    for (int i = 0; i < bends.length; i++)
                    {
                        Bend bend = bends[i];
                        double x = bend.getX();
                        double y = bend.getY();
                        // For example a bend at (4,-2) with the target box at (100,50) becomes
                        // (104,48).
                        bend.setLocation(x + pSrc.getX(), y + pSrc.getY());

                    }
                }
                if (Flags.stop)
                {
                    break;
                }
            }
        }
    }


    /**
     * Reset the dx/dy values for the given node's outgoing edges.
     */
    private void resetDeltas(Node v)
    {
        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge())
        {
            final SubtreeShape b = getShape(e.target());
            b.deltaX = b.getOffsetX();
            b.deltaY = b.getOffsetY();
            if (Flags.stop)
            {
                break;
            }
        }

    }


    /**
     * Compute the delta values for the given node.
     */
    private void computeDeltas(Node v)
    {
        // Turns the recorded offset into the offset change, for example from 20 to 35 gives a
        // delta of 15.
        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge())
        {
            final SubtreeShape b = getShape(e.target());
            b.deltaX = b.getOffsetX() - b.deltaX;
            b.deltaY = b.getOffsetY() - b.deltaY;
            if (Flags.stop)
            {
                break;
            }
        }
    }


    /**
     * Returns null for a node whose shape has not been built yet.
     */
    protected SubtreeShape getShape(Node node)
    {
        return (SubtreeShape) shapes.get(node);
    }


    /**
     * Moves the subtree that is rooted at v by the specified deltas.
     */
    private void shiftSubtree(Node v, double dx, double dy)
    {
        final SubtreeShape b = getShape(v);
        b.translate(dx, dy);

        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge())
        {
            final EdgeLayout el = graph.edgePath(e);
            for (int i = 0; i < el.pointCount(); ++i)
            {
                final Point p = el.getPoint(i);
                el.setPoint(i, p.x + b.deltaX, p.y + b.deltaY);
                if (Flags.stop)
                {
                    break;
                }
            }
            if (Flags.stop)
            {
                break;
            }
        }
    }


    // Creates the shape of the subtree rooted at v
    protected SubtreeShape createShape(Node v)
    {
        // The placer decorates the node before the layouter builds the shape, so the shape sees
        // its changes.
        NodeArranger nodePlacer = getNodePlacerOf(v);
        TreeLayoutPhase layouter = getNodeLayouterOf(v);

        nodePlacer.decorateNode(graph, v);
        // Children shapes are reached through centerMapper, so they must be stored before a parent
        // is built, which the leaf-first order provides.
        final SubtreeShape result = layouter.createBinding(shapeMapper, centerMapper, graph, v,
                (byte) depths.getInt(v));

        if (isEdgeLabeling())
        {
            TreeLabelDecorator decorator = new TreeLabelDecorator(v, graph);
            decorator.placeEdgeLabels(result, (byte) depths
                    .getInt(v), labelGap);
        }
        return result;
    }


    /**
     * Uses the node's own NodeArranger, or the default placer when the wrapper is absent or holds
     * nothing for v.
     */
    protected NodeArranger getNodePlacerOf(Node v)
    {
        NodeArranger result = null;
        if (nodePlacers != null)
            result = (NodeArranger) nodePlacers.get(v);

        if (result != null)
        {
            return result;
        } else
        {
            result = defaultNodePlacer;
            return result;
        }
    }


    /**
     * Uses the node's own comparator, else the default, which may be null.
     */
    protected Comparator getNodeChildComparator(Node v)
    {
        Comparator result = null;
        if (childComparators != null)
            result = (Comparator) childComparators.get(v);
        if (result != null)
            return result;
        else
            return childComparator;
    }


    /**
     * Uses the node's own layouter, else the inner default for nodes with children and the leaf
     * default for others; the chosen layouter always passes through wrapWithCompaction.
     */
    protected TreeLayoutPhase getNodeLayouterOf(Node v)
    {
        TreeLayoutPhase layouter = null;
        if (nodeLayouters != null)
            layouter = (TreeLayoutPhase) nodeLayouters.get(v);

        if (layouter != null)
            return wrapWithCompaction(v, layouter);
        else
        {
            if (v.outDegree() > 0)
            {
                return wrapWithCompaction(v, innerNodeLayouter);
            } else
                return wrapWithCompaction(v, leafNodeLayouter);
        }
    }


    /**
     * For a representative, wraps the layouter once per group tied to it, each wrapper around the
     * previous, so the first group in the list is innermost.
     */
    private TreeLayoutPhase wrapWithCompaction(Node v, TreeLayoutPhase defaultLayouter)
    {
        if (compactionGraph != null && groupMembers != null
                && groupMembers.get(v) != null)
        {
            DataMap2 dp = graph.getDataProvider(CompactionKeys.INSETS_KEY);
            TreeLayoutPhase r = null;
            final NodeList g = (NodeList) groupMembers.get(v);
            for (NodeCursor nc = g.nodes(); nc.ok(); nc.next())
            {
                final Node w = nc.node();
                // With no insets provider, Metrics.valueOf receives null.
                Metrics m = Metrics.valueOf(dp == null ? null : dp.get(w));
                NodeList lv = compactionGraph.getInnerNodes(w);

                if (r == null)
                {

                    // For example groups g1 and g2 give a CompactionLayouter for g2 around one for
                    // g1 around the default layouter.
                    r = new CompactionLayouter(defaultLayouter, w,
                            lv, shapes, groupOf, m);
                } else
                    r = new CompactionLayouter(r, w, lv, shapes,
                            groupOf, m);
            }
            return r;
        } else
            return defaultLayouter;
    }


    /**
     * Shape of a single node built from its box; node labels are added only when node labeling is
     * on.
     */
    protected SubtreeShape createShapeForNode(Node v)
    {
        final NodeBox np = graph.nodeBox(v);
        final SubtreeShape b = new SubtreeShape(v, np);
        if (nodeLabeling)
        {
            new TreeLabelDecorator(v, graph).placeNodeLabels(b);
        }
        return b;
    }


    /**
     * Sort the nodes in bottom-up order.
     */
    protected Node[] orderNodes(Node root)
    {
        final List pendingLeaves = new ArrayList(graph.nodeCount());
        // Remaining unprocessed children per node; it is indexed by array position and by
        // Node.index(), so the node array must be in index order.
        final int[] pending = new int[graph.nodeCount()];
        final Node[] result = graph.getNodeArray();

        for (int i = 0; i < result.length; ++i)
        {
            // Nodes without children are ready at once.
            if ((pending[i] = result[i].outDegree()) == 0)
                pendingLeaves.add(result[i]);
            if (Flags.stop)
            {
                break;
            }
        }
        int k = 0;
        while (!pendingLeaves.isEmpty())
        {

            // Takes the last ready node, so the order is depth-first among ready nodes.
            final Node v = (Node) pendingLeaves.remove(pendingLeaves.size() - 1);
            if (Flags.stop)
            {
                break;
            }
            if (v != root)
            {
                final Node w = v.firstInEdge().source();
                // A parent becomes ready when its last child is processed.
                if (--pending[w.index()] == 0)
                    pendingLeaves.add(w);
            }
            // Writing into result is safe because the first loop has already read every slot.
            result[k++] = v;
        }

        // Fewer nodes than nodeCount means some node was not reachable upward to the root.
        if (k != graph.nodeCount())
            throw new RuntimeException("Not all nodes found!");

        return result;
    }


    /**
     * Reverses every edge returned by directTree and returns that list for storePortData.
     */
    protected EdgeList prepareGraph()
    {
        final EdgeList edges = TreeUtil.directTree(graph);

        // reverse the collected edges
        EdgeCursor ec;
        for (ec = edges.edges(); ec.ok(); ec.next())
        {
            graph.reverseEdge(ec.edge());
            if (Flags.stop)
            {
                break;
            }

        }
        return edges;
    }


    /**
     * Exposes the source-port data as an edge map used as an IntSink.
     */
    protected IntSink getLeftPorts()
    {
        return (EdgeMap) leftPorts.getDataMap();
    }


    protected IntSink getRightPorts()
    {
        return (EdgeMap) rightPorts.getDataMap();
    }


    /**
     * For each listed edge reverses its bend order, flips its direction and assigns the old target
     * direction to the source port and the old source direction to the target port, keeping each
     * port at the same physical end; a second call restores the edge.
     */
    protected void storePortData(EdgeList edges)
    {
        final ListCell lc = edges.firstCell();
        for (ListCell lc2 = lc; lc2 != null; lc2 = lc2.succ())
        {
            final Edge e = (Edge) lc2.getInfo();
            OrthogonalRouter.reverseEdgeLayout(graph.getEdgePath(e));

            // Directions are read before the edge is reversed, since the reversal swaps source and
            // target.
            Direction rc = Direction.forSource(graph, e);
            Direction lc1 = Direction.forTarget(graph, e);

            // reverse the edge
            graph.reverseEdge(e);

            // exchange port assignment data
            getLeftPorts().set(e, lc1);
            getRightPorts().set(e, rc);

            if (Flags.stop)
            {
                break;
            }
        }
    }


    /**
     * Returns the default non-leaf node layouter.
     *
     * @return the non-leaf node layouter
     */
    public TreeLayoutPhase getDefaultNodeLayouter()
    {
        return innerNodeLayouter;
    }


    /**
     * Sets the default non-leaf node layouter.
     *
     * @param layouter the layouter instance to be used as default non-leaf node layouter
     */
    public void setDefaultNodeLayouter(TreeLayoutPhase layouter)
    {
        this.innerNodeLayouter = layouter;
    }


    /**
     * Returns the default leaf node layouter.
     *
     * @return the leaf node layouter
     */
    public TreeLayoutPhase getLeafNodeLayouter()
    {
        return leafNodeLayouter;
    }


    /**
     * Sets the default leaf node layouter.
     *
     * @param layouter the layouter instance to be used as default leaf node layouter
     */
    public void setLeafNodeLayouter(TreeLayoutPhase layouter)
    {
        this.leafNodeLayouter = layouter;
    }


    /**
     * Returns the default node placer.
     *
     * @return the default node placer
     */
    public NodeArranger getDefaultNodePlacer()
    {
        return defaultNodePlacer;
    }


    /**
     * Sets the default node placer.
     *
     * @param placer the default node placer
     */
    public void setDefaultNodePlacer(NodeArranger placer)
    {
        this.defaultNodePlacer = placer;
    }


    /**
     * Returns the default comparator used to order the children of a node.
     *
     * @return the default comparator
     */
    public Comparator getChildComparator()
    {
        return childComparator;
    }


    /**
     * Sets the default comparator used to order the children of a node.
     *
     * @param comparator the given comparator instance
     */
    public void setChildComparator(Comparator comparator)
    {
        this.childComparator = comparator;
    }


    /**
     * Specifies whether node labels are taken into account.
     *
     * @param nodeLabeling the <code>nodeLabeling</code> to set
     */
    public void setNodeLabeling(boolean nodeLabeling)
    {
        // Each change rebuilds the label layouter so the node and edge flags stay consistent.
        this.nodeLabeling = nodeLabeling;

        updateLabelTranslator();
    }


    /**
     * Installs a new LabelLayoutDecorator configured from both flags when either flag is on,
     * replacing any label layouter set before; with both off the label layouter is disabled.
     */
    private void updateLabelTranslator()
    {
        if (edgeLabeling || nodeLabeling)
        {
            setLabelLayouter(new LabelLayoutDecorator());
            final LabelLayouter labelLayouter = getLabelLayouter();
            if (labelLayouter instanceof LabelLayoutDecorator)
            {
                ((LabelLayoutDecorator) labelLayouter)
                        .setEdgeLabelPlacing(edgeLabeling);
                ((LabelLayoutDecorator) labelLayouter)
                        .setEdgeLabelUpdate(edgeLabeling);
                ((LabelLayoutDecorator) labelLayouter)
                        .setNodeLabelPlacing(nodeLabeling);
                setLabelLayouterEnabled(true);
            } else
            {
                throw new IllegalStateException(
                        "No LabelLayoutTranslator registered");
            }
        } else
        {
            setLabelLayouterEnabled(false);
        }
    }


    /**
     * Determines whether node labels are taken into account.
     *
     * @return <code>true</code> if node labels are taken into account;
     *         <code>false</code> otherwise
     * @see #setNodeLabeling(boolean)
     */
    public boolean isNodeLabeling()
    {
        return nodeLabeling;
    }


    /**
     * Determines whether edge labels are taken into account.
     *
     * @return <code>true</code> if edge labels are taken into account;
     *         <code>false</code> otherwise
     * @see #setEdgeLabeling(boolean)
     */
    public boolean isEdgeLabeling()
    {
        return edgeLabeling;
    }


    /**
     * Specifies whether edge labels are taken into account.
     *
     * @param edgeLabeling the <code>edgeLabeling</code> to set
     */
    public void setEdgeLabeling(boolean edgeLabeling)
    {
        this.edgeLabeling = edgeLabeling;
        updateLabelTranslator();
    }


    /**
     * Internal context object that represents the shape of a subtree.
     */
    public final static class SubtreeShape
    {
        public final static byte DIR_NORTH = 1;
        public final static byte DIR_EAST = 2;
        public final static byte DIR_SOUTH = 4;
        public final static byte DIR_WEST = 8;
        /**
         * North and south envelopes run over x and store y values; east and west run over y and
         * store x values.
         */
        private Envelope[] borderLines = new Envelope[4];
        /**
         * Horizontal delta value used to incrementally shift translations down.
         */
        double deltaX;
        /**
         * Vertical delta value used to incrementally shift translations down.
         */
        double deltaY;
        /**
         * The x-coordinate of the top-left corner of the root node's box.
         */
        private double offsetX;
        /**
         * The y-coordinate of the top-left corner of the root node's box.
         */
        private double offsetY;
        /**
         * Bend points relative to the top-left corner of the root node's box.
         */
        private List bendPoints;
        /**
         * The center's x-coordinate relative to the top-left corner of
         * this subtree box.
         */
        private double centerX;
        /**
         * The center's y-coordinate relative to the top-left corner of
         * this subtree shape.
         */
        private double centerY;
        /**
         * Used to hold the subtree type.
         */
        private byte kind;
        /**
         * Stores the node of this subtree.
         */
        private Node node;
        /**
         * Stores the subtree shape's box of its root node.
         */
        private NodeBox nodeBox;


        /**
         * Builds the shape of a single node from its box; a box with no width or height becomes
         * one unit wide or high, centered on the original coordinate.
         */
        SubtreeShape(Node v, NodeBox dim)
        {
            this.node = v;
            this.nodeBox = dim;

            // get the origin of the root's box
            offsetX = nodeBox.getX();
            offsetY = nodeBox.getY();
            double width = nodeBox.getWidth();
            if (width <= 0)
            {
                // if width <= 0 -> use point for shape
                width = 1;
                // For example width 0 at x 10 gives offset 9.5 and width 1, covering 9.5 to 10.5.
                offsetX -= 0.5;
            }
            double height = nodeBox.getHeight();
            if (height <= 0)
            {
                // if height <= 0 -> use point for shape
                height = 1;
                offsetY -= 0.5;
            }
            borderLines[0] = new Envelope(0, width, 0);
            borderLines[0].shiftX(offsetX);
            borderLines[0].shiftY(offsetY);

            borderLines[2] = new Envelope(0, width, 0);
            borderLines[2].shiftX(offsetX);
            borderLines[2].shiftY(offsetY + height);

            borderLines[1] = new Envelope(0, height, 0);
            // For vertical envelopes shiftX moves along their y domain and shiftY moves their x
            // values, hence the swapped arguments.
            borderLines[1].shiftX(offsetY);
            borderLines[1].shiftY(offsetX + width);

            borderLines[3] = new Envelope(0, height, 0);
            borderLines[3].shiftX(offsetY);
            borderLines[3].shiftY(offsetX);

            // the root point is relative to the top left corner of the bounds
            if (v.inDegree() > 0)
            {
                // a root with a parent edge takes the target port offset of that edge into account
                Point parentPortOffset = ((GraphLayoutBase) v
                        .getGraph()).getTargetPortOffset(v.firstInEdge());
                // For example width 40, height 20 and a port offset of (5,0) give a center of
                // (25,10) relative to the box corner.
                centerX = parentPortOffset.x +
                        (width * 0.5);
                centerY = parentPortOffset.y +
                        (height * 0.5);
                if (Flags.stop)
                {
                    EdgeList2.toggle = !EdgeList2.toggle;
                    centerX = 0;
                    centerY = 0;
                }
            } else
            {
                // A node without a parent edge keeps its center at the box corner.
                centerX = 0;
                centerY = 0;
            }

            kind = DIR_NORTH;
        }


        /**
         * Bounds of the root node's box only, not of the whole subtree.
         */
        public Rectangle2D.Double getBounds()
        {
            return new Rectangle2D.Double(nodeBox.getX(),
                    nodeBox.getY(), nodeBox.getWidth(),
                    nodeBox.getHeight());
        }


        /**
         * Box spanning all four envelopes, from getMinX and getMinY to getMaxX and getMaxY.
         */
        public Rectangle2D getBorderBox()
        {
            double minX = getMinX();
            double minY = getMinY();
            return new Rectangle2D.Double(minX, minY, getMaxX() - minX,
                    getMaxY() - minY);
        }


        /**
         * Returns the x-coordinate of the target position for the parent edge.
         *
         * @return the x-coordinate of the target position
         */
        public double getEndX()
        {
            // With no bends the parent edge ends at the center; otherwise at the last bend, in
            // both cases turned into absolute coordinates.
            if (bendPoints == null)
            {
                return centerX + offsetX;
            } else
            {
                Point lastBendPoint = (Point) bendPoints
                        .get(bendPoints.size() - 1);
                return lastBendPoint.x + offsetX;
            }
        }


        /**
         * Returns the y-coordinate of the target position for the parent edge.
         *
         * @return the y-coordinate of the target position
         */
        public double getEndY()
        {
            if (bendPoints == null)
            {
                return centerY + offsetY;
            } else
            {
                Point lastBendPoint = (Point) bendPoints
                        .get(bendPoints.size() - 1);
                return lastBendPoint.y + offsetY;
            }
        }


        /**
         * Modifies the contours of this shape with respect to the internal
         * polyline.
         */
        public void updateBorderLines()
        {
            // Adds the path from the center through every bend to the contours, each segment in
            // absolute coordinates.
            if (bendPoints != null)
            {
                double u = centerX + offsetX;
                double v = centerY + offsetY;
                for (int i = 0; i < bendPoints.size(); ++i)
                {
                    Point p = (Point) bendPoints.get(i);
                    addBorderSegment(u, v, p.x + offsetX,
                            p.y + offsetY);
                    u = p.x + offsetX;
                    v = p.y + offsetY;
                    if (Flags.stop)
                    {
                        break;
                    }
                }
            }
        }


        /**
         * Adds the specified point to the internal polyline.
         */
        public void addBendPoint(double x, double y)
        {
            if (bendPoints == null)
            {
                // Created on the first bend, so a shape without bends keeps a null list that the
                // other methods check.
                bendPoints = new ArrayList(8);
            }
            // Stored relative to the root box corner, so translate needs not touch the bends.
            bendPoints.add(new Point(x
                    - offsetX, y - offsetY));
        }


        /**
         * Extends the contours of this shape by the path of the given edge.
         *
         * @param graph the graph that contains the edge
         * @param e the edge whose path is added
         */
        public void buildEdgePath(GraphLayoutBase graph, Edge e)
        {
            // Adds the segments from the source point through the bends to the target point to the
            // contours.
            EdgeLayout el = graph.edgePath(e);
            Point p0 = graph.getSourcePoint(e);
            double prevX = p0.x;
            double prevY = p0.y;
            for (int i = 0; i < el.pointCount(); ++i)
            {
                Point p = el.getPoint(i);
                addBorderSegment(prevX, prevY, p.x,
                        p.y);
                prevX = p.x;
                prevY = p.y;
                if (Flags.stop)
                {
                    break;
                }
            }
            Point p1 = graph.getTargetPoint(e);
            addBorderSegment(prevX, prevY, p1.x, p1.y);

        }


        /**
         * Adds the bends of this subtree shape in reverse order to the specified layout.
         *
         * @param layout The edge layout that will receive the bends.
         */
        public void addBendsTo(EdgeLayout layout)
        {
            // The last stored bend goes first, converted to absolute coordinates.
            if (bendPoints != null)
            {
                for (int i = bendPoints.size() - 1; i >= 0; --i)
                {
                    Point p = (Point) bendPoints.get(i);
                    layout.addPoint(p.x + offsetX, p.y
                            + offsetY);
                    if (Flags.stop)
                    {
                        break;
                    }
                }
            }
        }


        public byte getKind()
        {
            return kind;
        }


        /**
         * Widens the contours by the box of segment a to b; a vertical segment is padded by 0.5
         * along x, a horizontal one along y, and a single point on both.
         */
        public void addBorderSegment(double a1, double a2, double b1, double b2)
        {
            double u = Math.min(a1, b1);
            double v = Math.min(a2, b2);
            double u2 = Math.max(a1, b1);
            double v2 = Math.max(a2, b2);

            // For example the segment from (10,0) to (10,30) sets north 0 and south 30 over x 9.5
            // to 10.5, and east and west 10 over y 0 to 30.
            if (a1 == b1)
            {
                if (a2 == b2)
                {
                    borderLines[0].minWithRange(u - 0.5, u2 + 0.5, v);
                    borderLines[1].maxWithRange(v - 0.5, v2 + 0.5, u2);
                    borderLines[2].maxWithRange(u - 0.5, u2 + 0.5, v2);
                    borderLines[3].minWithRange(v - 0.5, v2 + 0.5, u);
                    if (!Flags.stop)
                    {
                        return;
                    }
                }
                borderLines[0].minWithRange(u - 0.5, u2 + 0.5, v);
                borderLines[1].maxWithRange(v, v2, u2);
                borderLines[2].maxWithRange(u - 0.5, u2 + 0.5, v2);
                borderLines[3].minWithRange(v, v2, u);
                if (!Flags.stop)
                {
                    return;
                }
            }
            if (a2 == b2)
            {
                borderLines[0].minWithRange(u, u2, v);
                borderLines[1].maxWithRange(v - 0.5, v2 + 0.5, u2);
                borderLines[2].maxWithRange(u, u2, v2);
                borderLines[3].minWithRange(v - 0.5, v2 + 0.5, u);
                if (!Flags.stop)
                {
                    return;
                }
            }
            borderLines[0].minWithRange(u, u2, v);
            borderLines[1].maxWithRange(v, v2, u2);
            borderLines[2].maxWithRange(u, u2, v2);
            borderLines[3].minWithRange(v, v2, u);
        }


        /**
         * Merges the rectangle into the contours; north and west keep minima, south and east keep
         * maxima.
         */
        public void setBorderRect(double x, double y, double w, double h)
        {
            Envelope b0 = getBorderLine(0);
            Envelope b1 = getBorderLine(1);
            Envelope b2 = getBorderLine(2);
            Envelope b3 = getBorderLine(3);
            b0.minWithRange(x, x + w, y);
            b2.maxWithRange(x, x + w, y + h);
            b1.maxWithRange(y, y + h, x + w);
            b3.minWithRange(y, y + h, x);
        }


        /**
         * Merges the other shape's envelopes into these, keeping the outer value on each side.
         */
        public void copyBorderFrom(SubtreeShape s)
        {
            borderLines[0].minWithInPlace(s.borderLines[0]);
            borderLines[1].maxWithInPlace(s.borderLines[1]);
            borderLines[2].maxWithInPlace(s.borderLines[2]);
            borderLines[3].minWithInPlace(s.borderLines[3]);
        }


        /**
         * The west envelope's lowest value and the domain starts of the north and south envelopes
         * bound x from below.
         */
        public double getMinX()
        {
            return Math.min(borderLines[0].getMin(),
                    Math.min(borderLines[2].getMin(),
                            borderLines[3].minValue()));
        }


        public double getMinY()
        {
            return Math.min(borderLines[0].minValue(),
                    Math.min(borderLines[1].getMin(),
                            borderLines[3].getMin()));
        }


        public double getMaxX()
        {
            return Math.max(borderLines[0].getMax(),
                    Math.max(borderLines[2].getMax(),
                            borderLines[1].maxValue()));
        }


        /**
         * The highest y comes from the east and west domain ends and from the south envelope's
         * values.
         */
        public double getMaxY()
        {
            return Math.max(borderLines[1].getMax(),
                    Math.max(borderLines[2].maxValue(),
                            borderLines[3].getMax()));
        }


        public Envelope getBorderLine(int i)
        {
            return borderLines[i];
        }


        /**
         * Translates this shape by
         * <code>x</code>,<code>y</code>.
         */
        public void translate(double x, double y)
        {
            borderLines[0].shiftX(x);
            borderLines[0].shiftY(y);

            borderLines[1].shiftX(y);
            borderLines[1].shiftY(x);

            borderLines[2].shiftX(x);
            borderLines[2].shiftY(y);

            borderLines[3].shiftX(y);
            borderLines[3].shiftY(x);

            offsetX += x;
            offsetY += y;

            nodeBox.setLocation(nodeBox.getX() + x, nodeBox.getY() + y);
        }

        /**
         * Returns the x-coordinate of the top-left corner of the root node's box.
         *
         * @return the x-coordinate of the top-left corner of the root node's box.
         */
        public double getOffsetX()
        {
            return offsetX;
        }


        /**
         * Returns the y-coordinate of the top-left corner of the root node's box.
         *
         * @return the y-coordinate of the top-left corner of the root node's box.
         */
        public double getOffsetY()
        {
            return offsetY;
        }


        /**
         * Builds a new shape of the same kind holding this shape mapped through the orientation.
         */
        public SubtreeShape createTransformed(final Flags.LayoutOption lo)
        {
            final SubtreeShape bb = new SubtreeShape(node, new NodeBoxFactory());
            bb.kind = kind;
            transformTo(bb, lo);
            return bb;
        }


        /**
         * Transforms wrt specified layouting orientation.
         */
        public void transformTo(SubtreeShape b, final Flags.LayoutOption lo)
        {
            // get transformed node dimension

            {
                final Flags.Vector2 nd = Flags.Vector2.of(
                        nodeBox.getWidth(),
                        nodeBox.getHeight()).apply(lo);
                // The size is mapped as a vector, so its components follow the orientation
                // mapping.
                b.nodeBox.setSize(nd.get(0), nd
                        .get(1));
            }

            // get transformed position of root node in tree

            {
                final Flags.Vector2 p = Flags.Vector2.of(this.offsetX, this.offsetY).apply(lo);
                b.offsetX = p.get(0);
                b.offsetY = p.get(1);

                b.nodeBox.setLocation(
                        p.get(0),
                        p.get(1));
            }

            {
                final Flags.Vector2 center = Flags.Vector2
                        .of(this.centerX, this.centerY).apply(lo);
                b.centerX = center.get(0);
                b.centerY = center.get(1);
            }

            // get transformed contour lines

            {
                final Envelope[] cs = new Envelope[4];
                for (int i = 0; i < borderLines.length; ++i)
                {
                    Envelope line = borderLines[i];
                    Flags.LayoutOption inverse = lo.inverse();
                    // Horizontal contours take the axes in the opposite order from vertical ones,
                    // because their domain is the other coordinate.
                    if (i == 0 || i == 2)
                    {
                        line = line.mirror(inverse.getAxis(1).orientation() < 0,
                                inverse.getAxis(0).orientation() < 0);
                    } else
                    {
                        line = line.mirror(inverse.getAxis(0).orientation() < 0,
                                inverse.getAxis(1).orientation() < 0);
                    }
                    // Each envelope moves to the side index that its side is mapped to under lo.
                    cs[Flags.Vector2.forSide(i).apply(lo).toSide()] = line;
                    if (Flags.stop)
                    {
                        break;
                    }
                }

                b.borderLines = cs;
            }
            // get transformed internal polyline

            if (bendPoints != null)
            {
                // Bends are mapped as relative points and replace b's list.
                List newBends = new ArrayList();
                for (Iterator it = bendPoints.iterator(); it.hasNext(); )
                {
                    final Flags.Vector2 bend = Flags.Vector2
                            .fromPoint((Point) it.next()).apply(lo);
                    newBends.add(new Point(bend.get(0), bend
                            .get(1)));
                    if (Flags.stop)
                    {
                        return;
                    }
                }
                b.bendPoints = newBends;
            }
        }


        Node getNode()
        {
            return node;
        }


        NodeBox getNodeBox()
        {
            return nodeBox;
        }


        public String toString()
        {
            return "SubtreeShape{" + "x=" + offsetX + ", y=" + offsetY
                    + ", dx=" + deltaX + ", dy=" + deltaY + ", borderLines="
                    + ((borderLines == null) ? null : Arrays.asList(borderLines))
                    + '}';
        }
    }

}
