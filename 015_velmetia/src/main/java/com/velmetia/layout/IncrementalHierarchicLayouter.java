package com.velmetia.layout;

import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.graph.ObjectList;
import com.velmetia.obf.grouping.DefaultNodeBoundsCalculator;
import com.velmetia.obf.grouping.GroupHierarchy;
import com.velmetia.obf.grouping.NodeBoundsCalculator;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.Bend;
import com.velmetia.labels.LabelLayoutKeys;
import com.velmetia.labels.LayoutKeys;
import com.velmetia.labels.LayoutStage;
import com.velmetia.labels.NodeBox;
import com.velmetia.labels.Direction;
import com.velmetia.layout.hierarchic.MementoSequencer;
import com.velmetia.obf.partition.ComponentCounter;
import com.velmetia.obf.util.DataKeys;
import com.velmetia.obf.util.ContourGroup;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Installs one LayoutDelegate as the base layouter's layerer, sequencer and drawer. The public
 * getters and setters read and write the strategies wrapped inside that delegate, so callers see
 * the real strategies and never the wrapper.
 */
public class IncrementalHierarchicLayouter
    extends AbstractHierarchicLayouter {
    /**
     * Built at the start of each grouped run and disposed in doLayout's finally block, so it is
     * null between runs and whenever the plain path runs.
     */
    private GroupHierarchy hierarchy;
    /**
     * The same object serves as layerer, sequencer and drawer of the base class. captureMemento
     * swaps it for a MementoDelegate and puts the original back afterwards.
     */
    private LayoutDelegate layoutDelegate;
    /**
     * Hides all nodes that are not children of the group currently being laid out. layoutGroup
     * calls unhideAll on it before it returns.
     */
    private ContourGroup nodeHider;
    private GraphLayoutBase graph;
    /**
     * The value type depends on the key. An original edge maps to its EdgeLayoutInfo. A port edge
     * or dummy edge created in layoutGroup maps to the original Edge it stands for, and
     * layoutGroup follows that link to find where to store recorded paths.
     */
    private EdgeMap edgeInfo;
    /**
     * Holds one NodeInfo per original node. A group's entry receives the bounds of its laid-out
     * contents and its collected labels; translateChildren and createLayers read them later.
     */
    private NodeMap nodeInfo;
    private NodeMap nodeScratch;
    /**
     * Package-visible so that LayoutDelegate.assignLayer can fill it through ComponentCounter and
     * then read each node's component number.
     */
    NodeMap componentIndex;
    /**
     * This map and the next three hold the values that port edges and dummy edges get for port
     * styles and group keys while a run is active. They are created in doLayout and disposed in
     * its finally block.
     */
    private EdgeMap sourcePortConstraint;
    private EdgeMap targetPortConstraint;
    private EdgeMap sourceGroupMap;
    private EdgeMap targetGroupMap;
    /**
     * The providers that were bound to the graph before the overrides. layoutGroup reads an
     * original edge's real port style or group key from these.
     */
    private DataProvider sourcePortStyle;
    private DataProvider targetPortStyle;
    private DataProvider sourceGroupKeys;
    private DataProvider targetGroupKeys;
    /**
     * Marks every original node as a regular node and every node created in layoutGroup as a dummy
     * node. It is published under NODE_ROLE_KEY for the whole grouped run.
     */
    private NodeMap nodeRole;
    /**
     * Overrides for the id keys. Created dummies and port edges receive composite keys built from
     * the ids of the original elements; nodeIds and edgeIds keep the original providers used to
     * build those keys.
     */
    private NodeMap nodeIdMap;
    private EdgeMap edgeIdMap;
    private DataProvider nodeIds;
    private DataProvider edgeIds;
    /**
     * Exists only when the graph has an edge label provider. Every write to it is guarded by a
     * non-empty label array, and label arrays only become non-empty when that provider exists.
     */
    private EdgeMap edgeLabels;
    /**
     * The fixed constraints for the points where a port edge or dummy edge meets a nested group:
     * entering ends sit at north and leaving ends at south. The flag is true here, whereas the
     * default constraints in layoutGroup pass false.
     */
    private static final Direction inPortConstraint = Direction.of(Direction.NORTH, true);
    private static final Direction outPortConstraint = Direction.of(Direction.SOUTH, true);
    private NodeBoundsCalculator nodeBoundsCalculator;
    /**
     * The stage that layoutGroup runs for every group. By default it calls the base doLayout;
     * captureMemento swaps in the MementoDelegate.
     */
    private LayoutStage layoutStage = new DelegatingStage();
    /**
     * When true, strong port points on a child group are rescaled to the group's new size after
     * its contents have been laid out.
     */
    private boolean adjustPorts = true;
    // keys used for memento mode
    static final String IN_EDGE_KEY = "InEdge";
    static final String OUT_EDGE_KEY = "OutEdge";
    static final String TARGET_IN_EDGE_KEY = "TargetInEdge";
    static final String SOURCE_OUT_EDGE_KEY = "SourceOutEdge";
    static final String UPPER_GROUP_NODE_KEY = "UpperGroupNode";
    static final String LOWER_GROUP_NODE_KEY = "LowerGroupNode";
    static final String LOWER_DUMMY_NODE_KEY = "LowerDummyNode";
    static final String UPPER_DUMMY_NODE_KEY = "UpperDUmmyNode";
    /**
     * Enables memento capture in doLayout, and also enables automatic ids when the graph has
     * neither id provider.
     */
    private boolean mementoEnabled;

    /**
     * The delegate must take the base's current layerer, sequencer and drawer before the base
     * setters replace them with the delegate. In the other order the delegate would wrap itself.
     */
    public IncrementalHierarchicLayouter() {
        // Component handling is done inside LayoutDelegate.assignLayer, which lays out each
        // component separately.
        super.setComponentStageEnabled(false);
        mementoEnabled = true;
        layoutDelegate = new LayoutDelegate();
        nodeBoundsCalculator = new DefaultNodeBoundsCalculator();
        layoutDelegate.layerer = super.getLayerer();
        layoutDelegate.sequencer = super.getLayerSequencer();
        layoutDelegate.drawer = super.getDrawer();
        super.setLayerer(layoutDelegate);
        super.setLayerSequencer(layoutDelegate);
        super.setDrawer(layoutDelegate);
    }

    /**
     * Only non-null while a grouped doLayout is running.
     */
    protected GroupHierarchy getHierarchy() {
        return hierarchy;
    }

    public boolean canLayout(GraphLayoutBase graph) {
        return true;
    }

    /**
     * The first branch builds the group hierarchy, the maps and the overrides, lays out the root
     * group, shifts nested contents and rebuilds crossing edges; its finally block undoes every
     * setup step even if the layout throws. The second branch puts the real strategies back into
     * the base for one plain run and reinstalls the delegate afterwards.
     */
    public void doLayout(GraphLayoutBase graph) {
        // The grouped path runs when incremental mode is on or when GroupHierarchy reports that
        // the graph is not supported; every other case takes the plain path.
        if (isIncremental() || !GroupHierarchy.isSupported(graph)) {
            hierarchy = new GroupHierarchy(graph);
            edgeInfo = graph.createEdgeMap();
            nodeInfo = graph.createNodeMap();
            nodeScratch = graph.createNodeMap();
            componentIndex = graph.createNodeMap();
            nodeRole = graph.createNodeMap();
            this.graph = graph;
            nodeHider = new ContourGroup(graph);
            // These are declared before the try so that the finally block can dispose exactly
            // those swaps that were created before a failure.
            BendRouter labelSwap = null;
            BendRouter sourcePortSwap = null;
            BendRouter targetPortSwap = null;
            BendRouter sourceGroupSwap = null;
            BendRouter targetGroupSwap = null;
            boolean idsCreated = false;
            BendRouter nodeIdSwap = null;
            BendRouter edgeIdSwap = null;
            try {

            // Every existing node starts as a regular node. Dummies created later in layoutGroup
            // are switched to the dummy role one by one.
            for (NodeCursor nodes = this.graph.nodeCursor(); nodes.valid();
                 nodes.next()) {
                nodeRole.set(nodes.current(), AbstractHierarchicLayouter.REGULAR_NODE_ROLE);
            }

            graph.setDataProvider(AbstractHierarchicLayouter.NODE_ROLE_KEY, nodeRole);
            // The label override is created only when the graph already has edge labels. Without
            // them, labelSwap stays null and the finally block skips it.
            if (graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) != null) {
                edgeLabels = graph.createEdgeMap();
                labelSwap = new BendRouter(edgeLabels, graph, LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
            }
            // Port style overrides are always created. getOriginal keeps the graph's own providers
            // readable while the override maps are in place.
            sourcePortConstraint = graph.createEdgeMap();
            sourcePortSwap = new BendRouter(sourcePortConstraint, graph, LayoutKeys.SOURCE_PORT_STYLE_KEY);
            sourcePortStyle = sourcePortSwap.getOriginal();
            targetPortConstraint = graph.createEdgeMap();
            targetPortSwap = new BendRouter(targetPortConstraint, graph, LayoutKeys.TARGET_PORT_STYLE_KEY);
            targetPortStyle = targetPortSwap.getOriginal();
            // Source and target group keys must come as a pair. A source provider without a target
            // provider throws, and so does a target provider without a source provider. This is
            // why later code may read targetGroupKeys whenever sourceGroupMap exists.
            if ((sourceGroupKeys = graph.getDataProvider(LayoutKeys.SOURCE_GROUP_KEY)) != null) {
                sourceGroupMap = graph.createEdgeMap();
                sourceGroupSwap = new BendRouter(sourceGroupMap, graph, LayoutKeys.SOURCE_GROUP_KEY);
                if ((targetGroupKeys = graph.getDataProvider(LayoutKeys.TARGET_GROUP_KEY))
                    != null) {
                    targetGroupMap = graph.createEdgeMap();
                    targetGroupSwap = new BendRouter(targetGroupMap, graph, LayoutKeys.TARGET_GROUP_KEY);
                } else {
                    throw new IllegalStateException(
                        "No DataProvider " + LayoutKeys.TARGET_GROUP_KEY +
                        " bound to graph!");
                }
            } else {
                if (graph.getDataProvider(LayoutKeys.TARGET_GROUP_KEY) != null) {
                    throw new IllegalStateException(
                        "No DataProvider " + LayoutKeys.SOURCE_GROUP_KEY +
                        " bound to graph!");
                }
            }

            nodeIds = graph.getDataProvider(LayoutStage.NODE_ID_KEY);
            edgeIds = graph.getDataProvider(LayoutStage.EDGE_ID_KEY);
            // Without any ids, and with mementos enabled, every node and edge is used as its own
            // id. idsCreated tells the finally block to remove and dispose these maps again.
            if (nodeIds == null && edgeIds == null &&
                isMementoEnabled()) {
                // without ids every node and edge identifies itself
                nodeIds = graph.createNodeMap();
                NodeCursor nodes = graph.nodeCursor();

                while (nodes.valid()) {
                    ((NodeMap) nodeIds).set(nodes.current(),
                                            nodes.current());
                    nodes.next();
                }

                edgeIds = graph.createEdgeMap();
                EdgeCursor edges = graph.edgeCursor();

                while (edges.valid()) {
                    ((EdgeMap) edgeIds).set(edges.current(),
                                            edges.current());
                    edges.next();
                }

                graph.setDataProvider(LayoutStage.NODE_ID_KEY,
                                      nodeIds);
                graph.setDataProvider(LayoutStage.EDGE_ID_KEY,
                                      edgeIds);
                idsCreated = true;
            }

            // The node id override is made only when ids exist and at least one of these holds:
            // ids were created here, incremental mode is on, or mementos are enabled.
            if (nodeIds != null &&
                (idsCreated || isIncremental() || isMementoEnabled())) {
                nodeIdSwap = new BendRouter(nodeIdMap = graph.createNodeMap(), graph,
                                                  LayoutStage.NODE_ID_KEY);
            }

            // Node and edge id overrides must exist together. Edge ids without a node override
            // throw here, and a node override without edge ids throws in the else branch. So
            // whenever captureMemento runs, nodeIds is non-null.
            if (edgeIds != null &&
                (idsCreated || isIncremental() || isMementoEnabled())) {
                if (nodeIdSwap == null) {
                    throw new IllegalStateException(
                        "No DataProvider " + LayoutStage.NODE_ID_KEY +
                        " bound to graph!");
                }

                edgeIdSwap = new BendRouter(edgeIdMap = graph.createEdgeMap(), graph,
                                                  LayoutStage.EDGE_ID_KEY);
            } else {
                if (nodeIdSwap != null) {
                    throw new IllegalStateException(
                        "No DataProvider " + LayoutStage.EDGE_ID_KEY +
                        " bound to graph!");
                }
            }

            // Each edge is visited exactly once, as an out-edge of its source. So every original
            // edge gets an EdgeLayoutInfo with its labels already split before any group is laid
            // out.
            for (NodeCursor nodes = graph.nodeCursor(); nodes.valid();
                 nodes.next()) {
                Node node = nodes.current();
                NodeInfo info = new NodeInfo();
                this.nodeInfo.set(node, info);

                for (Edge edge = node.getFirstOutEdge(); edge != null;
                     edge = edge.nextOutEdge()) {
                    EdgeLayoutInfo edgeLayoutInfo = new EdgeLayoutInfo();
                    this.assignLabels(edge, edgeLayoutInfo);
                    edgeInfo.set(edge, edgeLayoutInfo);
                }
            }

                boolean handleSequencerMemento = false;
                Object mementoHandle = null;
                boolean layererMementoMode = false;
                boolean sequencerMementoMode = false;
                boolean resetState = false;
                MementoSupport support = null;
                // A non-incremental run resets the base state after the layout. Flag 1 is read as
                // the layerer's memento mode and flag 2 as the sequencer's memento mode.
                if (mementoEnabled) {
                    resetState = !this.isIncremental();
                    support = this.getMementoSupport();
                    mementoHandle = support.getMemento();
                    layererMementoMode = support.hasFlag((byte) 1);
                    sequencerMementoMode = support.hasFlag((byte) 2);
                    handleSequencerMemento = !sequencerMementoMode;
                }

                // A fresh memento is installed and both flags are cleared, and captureMemento
                // records the current structure. The result is stored as a sequencer memento in
                // the fresh memento and then merged into the caller's memento: an existing entry
                // takes the new values through putAll, and a missing entry is inserted.
                if (handleSequencerMemento) {
                    Object memento = support.createMemento();
                    support.setMemento(memento);
                    support.setFlag((byte) 1, false);
                    support.setFlag((byte) 2, false);
                    Map addedMemento = this.captureMemento();
                    MementoSequencer.SequencerMemento addedSequencerMemento =
                        new MementoSequencer.SequencerMemento();
                    addedSequencerMemento.index = addedMemento;
                    ((Map) memento).put(
                        "y.layout.hierarchic.MementoSequencer.SequencerMemento",
                        addedSequencerMemento);
                    if (mementoHandle != null) {
                        if (!sequencerMementoMode) {
                            MementoSequencer.SequencerMemento oldSequencerMemento =
                                (MementoSequencer.SequencerMemento) ((Map) mementoHandle).get(
                                    "y.layout.hierarchic.MementoSequencer.SequencerMemento");
                            if (oldSequencerMemento != null) {
                                oldSequencerMemento.index.putAll(addedSequencerMemento.index);
                            } else {
                                ((Map) mementoHandle).put("y.layout.hierarchic.MementoSequencer.SequencerMemento",
                                                          addedSequencerMemento);
                            }
                        }

                        if (!layererMementoMode) {
                            MementoLayerer.LayerMemento oldLayerMemento =
                                (MementoLayerer.LayerMemento) ((Map) mementoHandle).get(
                                    "y.layout.hierarchic.MementoLayerer.LayerMemento");
                            MementoLayerer.LayerMemento addedLayerMemento =
                                (MementoLayerer.LayerMemento) ((Map) memento).get(
                                    "y.layout.hierarchic.MementoLayerer.LayerMemento");
                            // The merged layer memento keeps the larger layer count and the newer
                            // values. For example, an old count of 5 and an added count of 7 give
                            // 7.
                            if (oldLayerMemento != null) {
                                oldLayerMemento.layerCount = Math.
                                    max(oldLayerMemento.layerCount, addedLayerMemento.layerCount);
                                oldLayerMemento.values.putAll(addedLayerMemento.values);
                            } else {
                                ((Map) mementoHandle).put("y.layout.hierarchic.MementoLayerer.LayerMemento",
                                                          addedLayerMemento);
                            }
                        }
                    }

                    // The real layout then runs with both flags set and the fresh memento
                    // installed. Afterwards the caller's memento and its original flags are put
                    // back.
                    support.setFlag((byte) 1, true);
                    support.setFlag((byte) 2, true);
                }

                // Laying out the root recurses down the hierarchy, because layoutGroup handles
                // every child group before it handles its own level.
                this.layoutGroup(this.hierarchy.getRoot(),
                                 this.hierarchy.getChildren(this.hierarchy.
                    getRoot()), false);
                if (handleSequencerMemento) {
                    support.setFlag((byte) 1, layererMementoMode);
                    support.setFlag((byte) 2, sequencerMementoMode);
                    support.setMemento(mementoHandle);
                }

                if (resetState) {
                    this.resetState();
                }

                // translateChildren starts at the root with a zero shift, so top-level nodes keep
                // their positions and only the contents of groups are moved.
                this.translateChildren(this.hierarchy.getRoot(), 0.0D, 0.0D);
                // Must come after translateChildren. The stored paths start from node centres, so
                // the nodes must already be at their final places.
                this.routeEdgeBends();
            } finally {
                // Clean-up mirrors the setup and runs on success or failure. The port-style maps
                // are disposed through this.graph before this.graph is set to null, so that order
                // must stay.
                if (nodeIdSwap != null) {
                    nodeIdSwap.dispose();
                    graph.disposeNodeMap(nodeIdMap);
                    nodeIdMap = null;
                }

                if (edgeIdSwap != null) {
                    edgeIdSwap.dispose();
                    graph.disposeEdgeMap(edgeIdMap);
                    edgeIdMap = null;
                }

                graph.disposeEdgeMap(edgeInfo);
                graph.disposeNodeMap(nodeInfo);
                graph.disposeNodeMap(nodeScratch);
                graph.disposeNodeMap(componentIndex);
                // Ids that this run created are unbound and disposed. Ids supplied by the caller
                // stay on the graph.
                if (idsCreated) {
                    graph.
                        removeDataProvider(LayoutStage.NODE_ID_KEY);
                    graph.
                        removeDataProvider(LayoutStage.EDGE_ID_KEY);
                    graph.disposeNodeMap((NodeMap) nodeIds);
                    graph.disposeEdgeMap((EdgeMap) edgeIds);
                }

                graph.removeDataProvider(AbstractHierarchicLayouter.NODE_ROLE_KEY);
                graph.disposeNodeMap(nodeRole);
                nodeRole = null;
                if (labelSwap != null) {
                    labelSwap.dispose();
                    graph.disposeEdgeMap(edgeLabels);
                    edgeLabels = null;
                }
                if (sourcePortSwap != null) {
                    sourcePortSwap.dispose();
                    this.graph.disposeEdgeMap(sourcePortConstraint);
                }
                sourcePortConstraint = null;
                if (targetPortSwap != null) {
                    targetPortSwap.dispose();
                    this.graph.disposeEdgeMap(targetPortConstraint);
                }
                targetPortConstraint = null;
                if (sourceGroupSwap != null) {
                    sourceGroupSwap.dispose();
                    this.graph.disposeEdgeMap(sourceGroupMap);
                    sourceGroupMap = null;
                }

                if (targetGroupSwap != null) {
                    targetGroupSwap.dispose();
                    this.graph.disposeEdgeMap(targetGroupMap);
                    targetGroupMap = null;
                }

                sourceGroupKeys = null;
                targetGroupKeys = null;
                sourcePortStyle = null;
                targetPortStyle = null;
                nodeScratch = null;
                componentIndex = null;
                nodeHider = null;
                this.graph = null;
                edgeInfo = null;
                nodeInfo = null;
                if (hierarchy != null) {
                    hierarchy.dispose();
                }

                hierarchy = null;
            }
        } else {
            try {
                // The plain path: the base runs with the real strategies, and the finally block
                // reinstalls the delegate even if the layout throws.
                super.setLayerSequencer(layoutDelegate.sequencer);
                super.setLayerer(layoutDelegate.layerer);
                super.setDrawer(layoutDelegate.drawer);
                super.doLayout(graph);
            } finally {
                super.setLayerer(layoutDelegate);
                super.setDrawer(layoutDelegate);
                super.setLayerSequencer(layoutDelegate);
            }
        }

    }

    /**
     * Sorts an edge's labels by placement flags. Bit 1 means source, otherwise bit 2 means target,
     * otherwise the label is a center label; a label with flags 3 therefore counts as a source
     * label. Ignored edges, and edges without a label provider or labels, keep the empty arrays
     * set by the EdgeLayoutInfo constructor.
     */
    private void assignLabels(Edge edge, EdgeLayoutInfo info) {
        if (!hierarchy.isIgnored(edge)) {
            DataProvider labelProvider = this.graph.
                getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
            if (labelProvider != null) {
                Bend[] labels = (Bend[]) labelProvider.get(edge);
                if (labels == null) {
                    return;
                }

                List sourceLabels = new ArrayList(4);
                List targetLabels = new ArrayList(4);
                List centerLabels = new ArrayList(4);

                for (int i = 0; i < labels.length; ++i) {
                    Bend label = labels[i];
                    if ((label.getPlacementFlags() & 1) != 0) {
                        sourceLabels.add(label);
                    } else if ((label.getPlacementFlags() & 2) != 0) {
                        targetLabels.add(label);
                    } else {
                        centerLabels.add(label);
                    }
                }

                if (sourceLabels.size() > 0) {
                    info.sourceLabels = (Bend[]) sourceLabels.
                                        toArray(new Bend[sourceLabels.size()]);
                }

                if (targetLabels.size() > 0) {
                    info.targetLabels = (Bend[]) targetLabels.
                                        toArray(new Bend[targetLabels.
                        size()]);
                }

                if (centerLabels.size() > 0) {
                    info.centerLabels = (Bend[]) centerLabels.
                                        toArray(new Bend[centerLabels.
                        size()]);
                }

            }
        }
    }

    /**
     * Puts labels1 before labels2. If one side is null or empty, the other array itself is
     * returned without copying; if both are, labels2 is returned, which may be null.
     */
    private Bend[] concatLabels(Bend[] labels1, Bend[] labels2) {
        if (labels1 != null && labels1.length != 0) {
            if (labels2 != null && labels2.length != 0) {
                Bend[] concat = new Bend[labels1.length + labels2.length];
                System.arraycopy(labels1, 0, concat, 0, labels1.length);
                System.arraycopy(labels2, 0, concat, labels1.length,
                                 labels2.length);
                return concat;
            } else {
                return labels1;
            }
        } else {
            return labels2;
        }
    }

    /**
     * Moves every child of origin by (dx, dy). A child group's contents are then moved by the gap
     * between the group's current box and the bounds recorded when those contents were laid out,
     * and this repeats at each nesting level. For example, contents whose bounds started at x=10
     * inside a group box now at x=110 are moved by 100. A group without recorded bounds, such as
     * an empty one, passes the same shift on unchanged.
     */
    private void translateChildren(Node origin, double dx, double dy) {
        for (ListCell cell = this.hierarchy.getChildren(origin).firstCell();
             cell != null; cell = cell.succ()) {
            Node child = (Node) cell.info();
            this.graph.moveBy(child, dx, dy);
            NodeInfo childInfo = (NodeInfo) this.nodeInfo.get(child);
            if (this.hierarchy.isGroup(child)) {
                NodeBox box = this.graph.getNodeBox(child);
                if (childInfo.bounds != null) {
                    this.translateChildren(child, box.getX() - childInfo.bounds.getX(),
                                           box.getY() - childInfo.bounds.getY());
                } else {
                    this.translateChildren(child, dx, dy);
                }
            }

            // Only bends of edges whose target is also directly inside origin are shifted here.
            // Edges that cross a group border are rebuilt from scratch by routeEdgeBends.
            for (Edge edge = child.getFirstOutEdge(); edge != null;
                 edge = edge.nextOutEdge()) {
                Node target = edge.target();
                if (this.hierarchy.getParent(target) == origin) {
                    EdgeLayout layout = this.graph.getEdgeLayout(edge);
                    for (int i = layout.getBendCount() - 1; i >= 0; --i) {
                        Point bend = layout.getBend(i);
                        layout.setPoint(i, bend.x + dx, bend.y + dy);
                    }
                }
            }
        }

        // A null origin has no NodeInfo, so there are no group labels to shift.
        if (origin == null) {
            return;
        }

        // These labels were collected when the group was laid out, and they move by the same shift
        // as the group's contents.
        NodeInfo info = (NodeInfo) this.nodeInfo.get(origin);
        List labels = info.labels;
        if (labels != null) {
            for (int i = labels.size() - 1; i >= 0; --i) {
                Bend label = (Bend) labels.get(i);
                label.setLocation(label.getX() + dx,
                                  label.getY() + dy);
            }
        }

    }

    /**
     * Rebuilds every edge that has recorded paths. The first source path entry is the source port
     * relative to the node centre, and each later entry is a step from the previous point. The
     * target path is built the same way, walking from the target back toward the source. Each
     * stored point is overwritten with its absolute value, so each recorded path can be turned
     * into bends only once.
     */
    private void routeEdgeBends() {
        ObjectList forwardEdges = new ObjectList();
        ObjectList backwardEdges = new ObjectList();
        ObjectList edgePoints = new ObjectList();

        for (NodeCursor nc = this.graph.nodeCursor(); nc.valid(); nc.next()) {
            Node node = nc.current();
            NodeBox nodeBox = this.graph.getNodeBox(node);

            for (Edge edge = node.getFirstOutEdge();
                 edge != null; edge = edge.nextOutEdge()) {
                EdgeLayoutInfo info = (EdgeLayoutInfo) this.
                    edgeInfo.get(edge);
                List sourceBendSet = info.sourceBends;
                List targetBendSet = info.targetBends;
                if (sourceBendSet != null && sourceBendSet.size() >= 1 ||
                    targetBendSet != null && targetBendSet.size() >= 1) {
                    Node target = edge.target();
                    NodeBox targetNodeBox = this.graph.
                        getNodeBox(target);
                    EdgeLayout edgeLayout = this.graph.
                        getEdgeLayout(edge);
                    edgeLayout.clearPoints();
                    edgePoints.clear();
                    // recorded paths are relative; make them absolute again
                    if (sourceBendSet != null &&
                        sourceBendSet.size() > 0) {
                        Point2D.Double indent = (Point2D.Double)
                            sourceBendSet.get(0);
                        edgeLayout.
                            setSourcePoint(new Point(indent.x,
                            indent.y));
                        // After this shift, indent holds the absolute source port, and each loop
                        // step adds one relative step. For example, a port (5,0) on a node centred
                        // at (100,50) followed by a step (0,30) gives the bend (105,80).
                        indent.x += nodeBox.getX() +
                            nodeBox.getWidth() * 0.5D;
                        indent.y += nodeBox.getY() +
                            nodeBox.getHeight() * 0.5D;

                        for (int index = 1;
                             index < sourceBendSet.size();
                             ++index) {
                            Point2D.Double sourceBend = (Point2D.Double)
                                sourceBendSet.get(index);
                            sourceBend.x = indent.x += sourceBend.x;
                            sourceBend.y = indent.y += sourceBend.y;
                            edgePoints.add(sourceBend);
                        }
                    }

                    // Every target point is inserted right after the last source point. Each
                    // insert therefore lands before the previous one, which reverses the target
                    // path into source-to-target order.
                    ListCell lastSourceCell = edgePoints.lastCell();
                    if (targetBendSet != null &&
                        targetBendSet.size() > 0) {
                        Point2D.Double indent = (Point2D.Double) targetBendSet.
                            get(0);
                        edgeLayout.
                            setTargetPoint(new Point(indent.
                            x, indent.y));
                        indent.x += targetNodeBox.getX() +
                            targetNodeBox.getWidth() * 0.5D;
                        indent.y += targetNodeBox.getY() +
                            targetNodeBox.getHeight() * 0.5D;

                        for (int index = 1;
                             index < targetBendSet.size();
                             ++index) {
                            Point2D.Double targetBend = (Point2D.Double)
                                targetBendSet.get(index);
                            targetBend.x = indent.x +=
                                targetBend.x;
                            targetBend.y = indent.y +=
                                targetBend.y;
                            edgePoints.insertAfter(targetBend,
                                lastSourceCell);
                        }
                    }

                    // x1 and y1 track the last point kept, starting from the absolute source port.
                    // The target port is added as a final point so that a bend lying in line with
                    // it can be dropped; that final point is removed again after the loop.
                    Point sourcePortLocation = this.graph.
                        getSourcePointAbs(edge);
                    double x1 = sourcePortLocation.x;
                    double y1 = sourcePortLocation.y;
                    boolean useHorizontal = false;
                    boolean usingVertical = false;
                    Point targetPortLocation = this.graph.
                        getTargetPointAbs(edge);
                    edgePoints.add(new Point2D.Double(targetPortLocation.
                        x, targetPortLocation.y));

                    // drop duplicate points and collinear middle points
                    for (ListCell bend = edgePoints.firstCell(); bend != null;
                         bend = bend.succ()) {
                        Point2D.Double point = (Point2D.Double) bend.info();
                        // A point that equals the previous kept point causes its predecessor to be
                        // removed, or the point itself when it is first in the list and therefore
                        // equal to the source port.
                        if (Math.abs(point.x - x1) < 0.001D &&
                            Math.abs(point.y - y1) < 0.001D) {
                            if (bend.pred() != null) {
                                edgePoints.removeCell(bend.pred());
                            } else {
                                edgePoints.removeCell(bend);
                            }
                        } else {
                            // A point that continues a horizontal or vertical run removes the
                            // middle point. For example, in (0,0)→(0,10)→(0,20), the vertical flag
                            // set at (0,10) drops (0,10) when (0,20) arrives.
                            if (useHorizontal &&
                                Math.abs(y1 - point.y) < 0.001D) {
                                edgePoints.removeCell(bend.pred());
                            } else if (usingVertical &&
                                       Math.abs(x1 - point.x) < 0.001D) {
                                edgePoints.removeCell(bend.pred());
                            }

                            useHorizontal = Math.abs(y1 - point.y) < 0.001D;
                            usingVertical = Math.abs(x1 - point.x) < 0.001D;
                            x1 = point.x;
                            y1 = point.y;
                        }
                    }

                    edgePoints.removeCell(edgePoints.lastCell());

                    for (ListCell bend = edgePoints.firstCell(); bend != null;
                         bend = bend.succ()) {
                        Point2D.Double point = (Point2D.Double) bend.info();
                        edgeLayout.addBend(point.x, point.y);
                    }
                }
            }
        }

    }

    /**
     * Lays out the direct children of one group and returns the bounds of the result. It returns
     * null for an empty list and in memento mode, and an empty rectangle at the origin when group
     * is null. Edges that cross a border become port edges or dummy edges, and these are hidden
     * again after their routes are stored as relative paths in the EdgeLayoutInfo of the original
     * edge.
     */
    protected Rectangle2D layoutGroup(Node group, NodeList nodesList, boolean mementoMode) {
        if (nodesList.isEmpty()) {
            return null;
        }

        Object groupKey = null;
        // The group's id, when ids exist, is paired with fixed labels. Group keys given to port
        // edges and dummy edges are therefore scoped to this group and cannot merge with the same
        // key in another group.
        if (group != null && nodeIds != null) {
            groupKey = nodeIds.get(group);
        }
        Object exitEdgeGroup = DataKeys.pairKey(
                "SourceOutEdge", groupKey);
        Object entryEdgeGroup = DataKeys.pairKey(
                "TargetInEdge", groupKey);
        Set groupContents = new HashSet();

        for (ListCell cell = nodesList.firstCell(); cell != null; cell = cell.succ()) {
            Node child = (Node) cell.info();
            groupContents.add(child);

            // Child groups are laid out first, so their bounds and port offsets are known before
            // this level uses them. In memento mode there is no recursion, because captureMemento
            // visits every group itself.
            if (this.hierarchy.isGroup(child) && !mementoMode) {
                Rectangle2D childBounds = this.layoutGroup(child,
                    this.hierarchy.getChildren(child), false);
                if (childBounds == null) {
                    continue;
                }

                // Strong port points are scaled by the ratio of new to old group size. For
                // example, a box 50 wide whose contents need 200 gives scaleX 4, and a strong
                // target point at relative x=10 moves to x=40.
                if (adjustPorts) {
                    // scale strong port offsets to the new group size
                    NodeBox box = this.graph.getNodeBox(child);
                    double scaleX = childBounds.getWidth() / box.getWidth();
                    double scaleY = childBounds.getHeight() / box.getHeight();
                    if (targetPortStyle != null) {
                        for (Edge edge = child.getFirstInEdge(); edge != null;
                             edge = edge.nextInEdge()) {
                            Direction constraint = (Direction) targetPortStyle.get(edge);
                            if (constraint != null && constraint.isStrong()) {
                                Point oldPoint = this.graph.getTargetPointRel(edge);
                                this.graph.setTargetPointRel(edge,
                                    new Point(oldPoint.x * scaleX, oldPoint.y * scaleY));
                            }
                        }
                    }

                    if (sourcePortStyle != null) {
                        for (Edge edge = child.getFirstOutEdge(); edge != null;
                             edge = edge.nextOutEdge()) {
                            Direction constraint = (Direction) sourcePortStyle.get(edge);
                            if (constraint != null && constraint.isStrong()) {
                                Point oldPoint = this.graph.getSourcePointRel(edge);
                                this.graph.setSourcePointRel(edge,
                                    new Point(oldPoint.x * scaleX, oldPoint.y * scaleY));
                            }
                        }
                    }
                }

                Size2 size = this.graph.getNodeSize(child);
                // Any group whose width or height is at most 1 is set to 1.01 by 1.01.
                if (size.width <= 1.0D || size.height <= 1.0D) {
                    this.graph.setNodeSize(child, 1.01D, 1.01D);
                }
            }
        }

        // An edge can appear as an upper edge of one child group and as a lower edge of another
        // child group. handledEdges makes sure it gets only one port edge.
        Set handledEdges = new HashSet();
        EdgeList createdEdges = new EdgeList();

        for (ListCell cell = nodesList.firstCell(); cell != null; cell = cell.succ()) {
            Node child = (Node) cell.info();
            if (this.hierarchy.isGroup(child)) {
                // edges entering the child group from inside this group
                for (ListCell edgeCell = this.hierarchy.getUpperEdges(child).firstCell();
                     edgeCell != null; edgeCell = edgeCell.succ()) {
                    Edge segment = (Edge) edgeCell.info();
                    if (handledEdges.contains(segment)) {
                        continue;
                    }
                    EdgeLayoutInfo outInfo = (EdgeLayoutInfo) this.edgeInfo.get(segment);
                    Node source = segment.source();
                    // The port edge is built only when the source's representative is a direct
                    // child of this group, that is, when the edge starts inside this group.
                    Node sourceRep = this.hierarchy.getRepresentative(source, group);
                    if (sourceRep != null && this.hierarchy.getParent(sourceRep) == group) {
                        Edge portEdge = this.graph.createEdge(sourceRep, child);
                        if (this.edgeIdMap != null) {
                            this.edgeIdMap.set(portEdge, DataKeys.quadrupleKey(
                                "InEdge", this.edgeIds.get(segment),
                                this.nodeIds.get(sourceRep), this.nodeIds.get(child)));
                        }

                        EdgeLayout portEdgeLayout = this.graph.getEdgeLayout(portEdge);
                        // The entering end uses the offset that the child group's own layout
                        // recorded for this edge, measured from the child's centre, together with
                        // a fixed north constraint.
                        portEdgeLayout.setTargetPoint(new Point(
                            outInfo.targetPortOffset.x, outInfo.targetPortOffset.y));
                        this.targetPortConstraint.set(portEdge, inPortConstraint);
                        assignMappedKey(this.targetGroupMap, portEdge, entryEdgeGroup,
                                        this.targetGroupKeys, segment);
                        // When the source lies inside another nested group, the source end
                        // likewise uses that group's recorded offset with a south constraint, and
                        // only center labels travel. Otherwise the real source keeps its own port
                        // point, port style and labels.
                        if (sourceRep != source) {
                            assignMappedKey(this.sourceGroupMap, portEdge, exitEdgeGroup,
                                            this.sourceGroupKeys, segment);
                            this.sourcePortConstraint.set(portEdge, outPortConstraint);
                            portEdgeLayout.setSourcePoint(new Point(
                                outInfo.sourcePortOffset.x, outInfo.sourcePortOffset.y));
                            if (outInfo.centerLabels != null &&
                                outInfo.centerLabels.length > 0) {
                                this.edgeLabels.set(portEdge, outInfo.centerLabels);
                            }
                        } else {
                            assignMappedValue(this.sourceGroupMap, portEdge,
                                              this.sourceGroupKeys, segment);
                            if ((outInfo.sourceLabels != null &&
                                 outInfo.sourceLabels.length > 0) ||
                                (outInfo.centerLabels != null &&
                                 outInfo.centerLabels.length > 0)) {
                                if (outInfo.sourceLabels != null) {
                                    if (outInfo.centerLabels != null) {
                                        this.edgeLabels.set(portEdge,
                                            this.concatLabels(outInfo.sourceLabels, outInfo.centerLabels));
                                    } else {
                                        this.edgeLabels.set(portEdge, outInfo.sourceLabels);
                                    }
                                } else {
                                    this.edgeLabels.set(portEdge, outInfo.centerLabels);
                                }
                            }

                            Object constraint = null;
                            if (this.sourcePortStyle != null) {
                                this.graph.setSourcePointRel(portEdge,
                                    this.graph.getSourcePointRel(segment));
                                constraint = this.sourcePortStyle.get(segment);
                            }

                            // When the source is the child group node itself, the port edge is a
                            // loop on child, and without a given style it gets a south constraint
                            // with the flag false.
                            if (sourceRep == child && constraint == null) {
                                constraint = Direction.of(Direction.SOUTH, false);
                            }

                            this.sourcePortConstraint.set(portEdge, constraint);
                        }

                        createdEdges.add(portEdge);
                        handledEdges.add(segment);
                        // This link back to the original edge is how the recording code after the
                        // layout finds where to append the route.
                        this.edgeInfo.set(portEdge, segment);
                    }
                }

                // edges leaving the child group towards nodes inside this group
                for (ListCell edgeCell = this.hierarchy.getLowerEdges(child).firstCell();
                     edgeCell != null; edgeCell = edgeCell.succ()) {
                    Edge segment = (Edge) edgeCell.info();
                    if (handledEdges.contains(segment)) {
                        continue;
                    }
                    EdgeLayoutInfo outInfo = (EdgeLayoutInfo) this.edgeInfo.get(segment);
                    Node target = segment.target();
                    Node targetRep = this.hierarchy.getRepresentative(target, group);
                    if (targetRep != null && this.hierarchy.getParent(targetRep) == group) {
                        Edge portEdge = this.graph.createEdge(child, targetRep);
                        if (this.edgeIdMap != null) {
                            this.edgeIdMap.set(portEdge, DataKeys.quadrupleKey(
                                "OutEdge", this.edgeIds.get(segment),
                                this.nodeIds.get(child), this.nodeIds.get(targetRep)));
                        }

                        EdgeLayout portEdgeLayout = this.graph.getEdgeLayout(portEdge);
                        portEdgeLayout.setSourcePoint(new Point(
                            outInfo.sourcePortOffset.x, outInfo.sourcePortOffset.y));
                        this.sourcePortConstraint.set(portEdge, outPortConstraint);
                        assignMappedKey(this.sourceGroupMap, portEdge, exitEdgeGroup,
                                        this.sourceGroupKeys, segment);
                        if (targetRep != target) {
                            assignMappedKey(this.targetGroupMap, portEdge, entryEdgeGroup,
                                            this.targetGroupKeys, segment);
                            this.targetPortConstraint.set(portEdge, inPortConstraint);
                            portEdgeLayout.setTargetPoint(new Point(
                                outInfo.targetPortOffset.x, outInfo.targetPortOffset.y));
                            if (outInfo.centerLabels != null &&
                                outInfo.centerLabels.length > 0) {
                                this.edgeLabels.set(portEdge, outInfo.centerLabels);
                            }
                        } else {
                            assignMappedValue(this.targetGroupMap, portEdge,
                                              this.targetGroupKeys, segment);
                            if (outInfo.targetLabels != null &&
                                outInfo.targetLabels.length > 0 ||
                                outInfo.centerLabels != null &&
                                outInfo.centerLabels.length > 0) {
                                if (outInfo.targetLabels != null) {
                                    if (outInfo.centerLabels != null) {
                                        this.edgeLabels.set(portEdge,
                                            this.concatLabels(outInfo.centerLabels, outInfo.targetLabels));
                                    } else {
                                        this.edgeLabels.set(portEdge, outInfo.targetLabels);
                                    }
                                } else {
                                    this.edgeLabels.set(portEdge, outInfo.centerLabels);
                                }
                            }

                            Object constraint = null;
                            if (this.targetPortStyle != null) {
                                this.graph.setTargetPointRel(portEdge,
                                    this.graph.getTargetPointRel(segment));
                                constraint = this.targetPortStyle.get(segment);
                            }

                            if (targetRep == child && constraint == null) {
                                constraint = Direction.of(Direction.NORTH, false);
                            }

                            this.targetPortConstraint.set(portEdge, constraint);
                        }

                        createdEdges.add(portEdge);
                        handledEdges.add(segment);
                        this.edgeInfo.set(portEdge, segment);
                    }
                }
            }
        }

        // Only direct children stay visible. Dummies are created after this loop, so they remain
        // visible too.
        for (NodeCursor nc = this.graph.nodeCursor(); nc.valid(); nc.next()) {
            Node node = nc.current();
            if (!groupContents.contains(node)) {
                this.nodeHider.hideNode(node);
            }
        }

        // Edges that share a target group key share one upper dummy. The map is cleared before the
        // lower dummies so that the two sides never share a dummy.
        Map dummyByGroup = new HashMap();
        NodeList upperDummies = new NodeList();

        // edges entering this group are attached to dummy nodes above it
        for (ListCell cell = this.hierarchy.getUpperEdges(group).firstCell();
             cell != null; cell = cell.succ()) {
            Edge edge = (Edge) cell.info();
            EdgeLayoutInfo info = (EdgeLayoutInfo) this.edgeInfo.get(edge);
            Node target = edge.target();
            Node targetRep = this.hierarchy.getRepresentative(target, group);
            Node dummy = null;
            // Without group keys, or without a key for this edge, each entering edge gets its own
            // dummy.
            Object dummyGroup = this.targetGroupKeys != null ? this.targetGroupKeys.get(edge) : null;
            if (dummyGroup != null) {
                dummy = (Node) dummyByGroup.get(dummyGroup);
            }

            if (dummy == null) {
                dummy = this.graph.createNode();
                this.nodeRole.set(dummy, AbstractHierarchicLayouter.DUMMY_NODE_ROLE);
                this.graph.setNodeSize(dummy, 0.0D, 0.0D);
                upperDummies.add(dummy);
                if (dummyGroup != null) {
                    dummyByGroup.put(dummyGroup, dummy);
                    if (this.nodeIdMap != null) {
                        this.nodeIdMap.set(dummy, DataKeys.tripleKey(
                            "UpperGroupNode", dummyGroup, this.nodeIds.get(group)));
                    }
                } else if (this.nodeIdMap != null) {
                    this.nodeIdMap.set(dummy, DataKeys.tripleKey(
                        "UpperDUmmyNode", this.edgeIds.get(edge), this.nodeIds.get(group)));
                }
            }

            Edge dummyEdge = this.graph.createEdge(dummy, targetRep);
            if (this.edgeIdMap != null) {
                this.edgeIdMap.set(dummyEdge, DataKeys.quadrupleKey(
                    "InEdge", this.edgeIds.get(edge),
                    this.nodeIds.get(group), this.nodeIds.get(targetRep)));
            }

            // The source group on the dummy side repeats the edge's target group key, so edges
            // that share a dummy also group at it. When sourceGroupMap exists, targetGroupKeys
            // does too, because doLayout enforces the pairing.
            if (this.sourceGroupMap != null) {
                Object targetGroup = this.targetGroupKeys.get(edge);
                if (targetGroup != null) {
                    this.sourceGroupMap.set(dummyEdge, targetGroup);
                    if (targetRep == target) {
                        this.targetGroupMap.set(dummyEdge, targetGroup);
                    } else {
                        assignMappedKey(this.targetGroupMap, dummyEdge, entryEdgeGroup,
                                        this.targetGroupKeys, edge);
                    }
                }
            }

            // When the target lies in a nested child group, the dummy edge ends at that group's
            // recorded offset with a north constraint. When it ends at the real target, the edge
            // keeps that target's port point, style and target labels.
            if (targetRep != target) {
                this.graph.getEdgeLayout(dummyEdge).setTargetPoint(
                    new Point(info.targetPortOffset.x, info.targetPortOffset.y));
                this.targetPortConstraint.set(dummyEdge, inPortConstraint);
            } else {
                if (this.targetPortStyle != null) {
                    this.targetPortConstraint.set(dummyEdge, this.targetPortStyle.get(edge));
                    this.graph.setTargetPointRel(dummyEdge, this.graph.getTargetPointRel(edge));
                }

                if (info.targetLabels != null && info.targetLabels.length > 0) {
                    this.edgeLabels.set(dummyEdge, info.targetLabels);
                }
            }

            this.edgeInfo.set(dummyEdge, edge);
        }

        // Hands the upper dummies to LayoutDelegate.assignLayer, which pins them to the first
        // layer.
        this.layoutDelegate.setTopNodes(upperDummies);
        dummyByGroup.clear();
        NodeList lowerDummies = new NodeList();

        // edges leaving this group are attached to dummy nodes below it
        for (ListCell cell = this.hierarchy.getLowerEdges(group).firstCell();
             cell != null; cell = cell.succ()) {
            Edge edge = (Edge) cell.info();
            EdgeLayoutInfo info = (EdgeLayoutInfo) this.edgeInfo.get(edge);
            Node source = edge.source();
            Node sourceRep = this.hierarchy.getRepresentative(source, group);
            Node dummy = null;
            Object dummyGroup = this.sourceGroupKeys != null ? this.sourceGroupKeys.get(edge) : null;
            if (dummyGroup != null) {
                dummy = (Node) dummyByGroup.get(dummyGroup);
            }

            if (dummy == null) {
                dummy = this.graph.createNode();
                this.nodeRole.set(dummy, AbstractHierarchicLayouter.DUMMY_NODE_ROLE);
                this.graph.setNodeSize(dummy, 0.0D, 0.0D);
                lowerDummies.add(dummy);
                if (dummyGroup != null) {
                    dummyByGroup.put(dummyGroup, dummy);
                    if (this.nodeIdMap != null) {
                        this.nodeIdMap.set(dummy, DataKeys.tripleKey(
                            "LowerGroupNode", dummyGroup, this.nodeIds.get(group)));
                    }
                } else if (this.nodeIdMap != null) {
                    this.nodeIdMap.set(dummy, DataKeys.tripleKey(
                        "LowerDummyNode", this.edgeIds.get(edge), this.nodeIds.get(group)));
                }
            }

            // Mirrors the upper case: each leaving edge runs from its source representative to a
            // dummy that assignLayer puts in the last layer.
            Edge dummyEdge = this.graph.createEdge(sourceRep, dummy);
            if (this.edgeIdMap != null) {
                this.edgeIdMap.set(dummyEdge, DataKeys.quadrupleKey(
                    "OutEdge", this.edgeIds.get(edge),
                    this.nodeIds.get(sourceRep), this.nodeIds.get(group)));
            }

            if (this.sourceGroupMap != null) {
                Object sourceGroup = this.sourceGroupKeys.get(edge);
                if (sourceGroup != null) {
                    if (sourceRep == source) {
                        this.sourceGroupMap.set(dummyEdge, sourceGroup);
                    } else {
                        assignMappedKey(this.sourceGroupMap, dummyEdge, exitEdgeGroup,
                                        this.sourceGroupKeys, edge);
                    }

                    this.targetGroupMap.set(dummyEdge, sourceGroup);
                }
            }

            if (sourceRep != source) {
                this.graph.getEdgeLayout(dummyEdge).setSourcePoint(
                    new Point(info.sourcePortOffset.x, info.sourcePortOffset.y));
                this.sourcePortConstraint.set(dummyEdge, outPortConstraint);
            } else {
                if (this.sourcePortStyle != null) {
                    this.sourcePortConstraint.set(dummyEdge, this.sourcePortStyle.get(edge));
                    this.graph.setSourcePointRel(dummyEdge, this.graph.getSourcePointRel(edge));
                }

                if (info.sourceLabels != null && info.sourceLabels.length > 0) {
                    this.edgeLabels.set(dummyEdge, info.sourceLabels);
                }
            }

            this.edgeInfo.set(dummyEdge, edge);
        }

        // Hands the lower dummies to LayoutDelegate.assignLayer, which pins them to the last
        // layer.
        this.layoutDelegate.setBottomNodes(lowerDummies);

        try {
            // The memento context receives this group's id only while the stage runs, and the
            // finally block clears it again even if the layout throws.
            if (this.nodeIdMap != null && group != null) {
                ((AbstractHierarchicLayouter.Context) this.getMementoSupport()).
                    setCurrentGroupId(this.nodeIdMap.get(group));
            }

            this.layoutStage.doLayout(this.graph);
        } finally {
            if (this.nodeIdMap != null && group != null) {
                ((AbstractHierarchicLayouter.Context) this.getMementoSupport()).
                    setCurrentGroupId(null);
            }
        }

        Rectangle2D bounds;
        // In memento mode no routes are recorded, and the created edges and dummies are only
        // hidden.
        if (mementoMode) {
            bounds = null;

            for (ListCell cell = createdEdges.firstCell(); cell != null; cell = cell.succ()) {
                this.graph.hideEdge((Edge) cell.info());
            }

            for (ListCell cell = lowerDummies.firstCell(); cell != null; cell = cell.succ()) {
                this.graph.hideNode((Node) cell.info());
            }

            for (ListCell cell = upperDummies.firstCell(); cell != null; cell = cell.succ()) {
                this.graph.hideNode((Node) cell.info());
            }
        } else {
            DataProvider labelProvider = this.graph.
                getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
            if (group != null) {
                // The bounds are stored on the group's NodeInfo. createLayers later gives the
                // group node this size, and translateChildren uses the stored position.
                bounds = this.nodeBoundsCalculator.calculate(this.graph, group, nodesList);
                NodeInfo groupInfo = (NodeInfo) this.nodeInfo.get(group);
                groupInfo.bounds = bounds;
                if (labelProvider != null) {
                    List groupLabels = new ArrayList(10);

                    // Collects the labels of every edge on the nodes the cursor still visits, so
                    // that translateChildren can move them together with the group.
                    for (NodeCursor nc = this.graph.nodeCursor(); nc.valid(); nc.next()) {
                        for (Edge edge = nc.current().getFirstOutEdge(); edge != null;
                             edge = edge.nextOutEdge()) {
                            Bend[] labels = (Bend[]) labelProvider.get(edge);
                            if (labels != null) {
                                for (int i = labels.length - 1; i >= 0; --i) {
                                    groupLabels.add(labels[i]);
                                }
                            }
                        }
                    }

                    groupInfo.labels = groupLabels;
                }
            } else {
                bounds = new Rectangle2D.Double();
            }

            // The dummy positions below are stored relative to this centre. The parent level uses
            // them as the group's port offsets.
            double centerX = bounds.getCenterX();
            double centerY = bounds.getCenterY();

            // record the routed inner parts as paths relative to their start points
            for (ListCell cell = createdEdges.firstCell(); cell != null; cell = cell.succ()) {
                Edge edge = (Edge) cell.info();
                Edge baseEdge = (Edge) this.edgeInfo.get(edge);
                List bends = getSourcePath(baseEdge);
                EdgeLayout newLayout = this.graph.getEdgeLayout(edge);
                Point sourcePort = newLayout.getSourcePoint();
                if (edge.source() == baseEdge.source()) {
                    bends.add(new Point2D.Double(sourcePort.x, sourcePort.y));
                }

                Point currentPoint = this.graph.getSourcePointAbs(edge);

                for (int i = 0; i < newLayout.getBendCount(); ++i) {
                    Point bend = newLayout.getBend(i);
                    bends.add(new Point2D.Double(bend.x - currentPoint.x,
                                                 bend.y - currentPoint.y));
                    currentPoint = bend;
                }

                if (edge.target() == baseEdge.target()) {
                    List targetBends = getTargetPath(baseEdge);
                    Point targetPort = newLayout.getTargetPoint();
                    targetBends.add(new Point2D.Double(targetPort.x, targetPort.y));
                } else {
                    Point targetPoint = this.graph.getTargetPointAbs(edge);
                    bends.add(new Point2D.Double(targetPoint.x - currentPoint.x,
                                                 targetPoint.y - currentPoint.y));
                }

                this.graph.hideEdge(edge);
            }

            // An upper dummy edge is recorded backward, from the target toward the dummy. Its last
            // point, relative to the group centre, becomes the target offset for the enclosing
            // level. For example, a dummy at (40,0) with the centre at (50,60) gives (-10,-60).
            for (ListCell cell = upperDummies.firstCell(); cell != null; cell = cell.succ()) {
                Node dummy = (Node) cell.info();

                for (Edge edge = dummy.getFirstOutEdge(); edge != null;
                     edge = edge.nextOutEdge()) {
                    Edge baseEdge = (Edge) this.edgeInfo.get(edge);
                    List bends = getTargetPath(baseEdge);
                    EdgeLayout dummyLayout = this.graph.getEdgeLayout(edge);
                    if (edge.target() == baseEdge.target()) {
                        Point targetPort = dummyLayout.getTargetPoint();
                        bends.add(new Point2D.Double(targetPort.x, targetPort.y));
                    }

                    Point currentPoint = this.graph.getTargetPointAbs(edge);

                    for (int i = dummyLayout.getBendCount() - 1; i >= 0; --i) {
                        Point bend = dummyLayout.getBend(i);
                        bends.add(new Point2D.Double(bend.x - currentPoint.x,
                                                     bend.y - currentPoint.y));
                        currentPoint = bend;
                    }

                    Point sourcePoint = this.graph.getSourcePointAbs(edge);
                    bends.add(new Point2D.Double(sourcePoint.x - currentPoint.x,
                                                 sourcePoint.y - currentPoint.y));
                    setTargetOffset(baseEdge, sourcePoint.x - centerX, sourcePoint.y - centerY);
                }

                this.graph.hideNode(dummy);
            }

            // A lower dummy edge is recorded forward, from the source to the dummy, and the
            // dummy's offset from the group centre becomes the source offset for the enclosing
            // level.
            for (ListCell cell = lowerDummies.firstCell(); cell != null; cell = cell.succ()) {
                Node dummy = (Node) cell.info();

                for (Edge edge = dummy.getFirstInEdge(); edge != null;
                     edge = edge.nextInEdge()) {
                    Edge baseEdge = (Edge) this.edgeInfo.get(edge);
                    List bends = getSourcePath(baseEdge);
                    EdgeLayout dummyLayout = this.graph.getEdgeLayout(edge);
                    if (edge.source() == baseEdge.source()) {
                        Point sourcePort = dummyLayout.getSourcePoint();
                        bends.add(new Point2D.Double(sourcePort.x, sourcePort.y));
                    }

                    Point currentPoint = this.graph.getSourcePointAbs(edge);

                    for (int i = 0; i < dummyLayout.getBendCount(); ++i) {
                        Point bend = dummyLayout.getBend(i);
                        bends.add(new Point2D.Double(bend.x - currentPoint.x,
                                                     bend.y - currentPoint.y));
                        currentPoint = bend;
                    }

                    Point targetPoint = this.graph.getTargetPointAbs(edge);
                    bends.add(new Point2D.Double(targetPoint.x - currentPoint.x,
                                                 targetPoint.y - currentPoint.y));
                    setSourceOffset(baseEdge, targetPoint.x - centerX, targetPoint.y - centerY);
                }

                this.graph.hideNode(dummy);
            }
        }

        // Brings back the nodes that were hidden at the start of this call, so the caller sees the
        // full graph again.
        this.nodeHider.unhideAll();
        return bounds;
    }

    /**
     * Swaps in a MementoDelegate as layerer, sequencer, drawer and layout stage, so that each
     * layout records structure instead of placing nodes. It visits descendants from last to first,
     * laying out every non-empty group in memento mode under its id, and then the root with a null
     * key. The finally block restores the previous stage, delegate and drawer even if recording
     * fails.
     */
    private Map captureMemento() {
        MementoBuilder builder = new MementoBuilder(
                this.getLayerSequencer());
        LayoutStage oldStage = this.layoutStage;
        LayoutDelegate oldDelegate = this.layoutDelegate;
        Layout oldDrawer = this.getDrawer();

        try {
            MementoDelegate mementoDelegate = new MementoDelegate(builder);
            mementoDelegate.drawer = oldDelegate.drawer;
            mementoDelegate.sequencer = oldDelegate.sequencer;
            mementoDelegate.layerer = oldDelegate.layerer;
            this.layoutDelegate = mementoDelegate;
            super.setDrawer(this.layoutDelegate);
            super.setLayerSequencer(this.layoutDelegate);
            super.setLayerer(this.layoutDelegate);
            this.layoutStage = mementoDelegate;
            ListCell nodeCell = this.hierarchy.getDescendants(this.hierarchy.getRoot()).lastCell();

            while (nodeCell != null) {
                Node cursor = (Node) nodeCell.info();
                if (this.hierarchy.isGroup(cursor)) {
                    NodeList nodes = this.hierarchy.getChildren(cursor);
                    if (nodes.size() > 0) {
                        // nodeIds is non-null whenever this runs, because doLayout creates or
                        // requires ids when mementos are enabled.
                        mementoDelegate.currentKey = this.nodeIds.get(cursor);
                        this.layoutGroup(cursor, nodes, true);
                    }
                }

                nodeCell = nodeCell.pred();
            }

            mementoDelegate.currentKey = null;

            this.layoutGroup(this.hierarchy.getRoot(), this.hierarchy.getChildren(this.hierarchy.getRoot()), true);
            builder.setCurrentKey(null);
            return builder.getMemento();
        } finally {
            this.layoutStage = oldStage;
            this.layoutDelegate = oldDelegate;
            super.setDrawer(this.layoutDelegate);
            super.setLayerSequencer(this.layoutDelegate);
            super.setLayerer(this.layoutDelegate);
            this.setDrawer(oldDrawer);
        }
    }

    /**
     * Sets a pair key made of groupName and the mapped group, so the key is scoped to the current
     * group. If either map is missing, or param5 has no mapped value, the edge's entry stays
     * unset.
     */
    private static final void assignMappedKey(EdgeMap edgeMap, Object edge, Object groupName, DataProvider mapping, Object param5) {
        if (edgeMap != null && mapping != null) {
            Object mappedGroup = mapping.get(param5);
            if (mappedGroup != null) {
                edgeMap.set(edge, DataKeys.pairKey(groupName, mappedGroup));
            }
        }
    }

    /**
     * Copies the mapped group unchanged. If either map is missing or the value is null, nothing is
     * written.
     */
    private static final void assignMappedValue(EdgeMap edgeMap, Object edge, DataProvider mapping, Object key) {
        if (edgeMap != null && mapping != null) {
            Object group = mapping.get(key);
            if (group != null) {
                edgeMap.set(edge, group);
            }
        }
    }

    public void doLayoutCore(GraphLayoutBase graph) {
        super.doLayoutCore(graph);
    }

    /**
     * Stores where this edge leaves the laid-out group, relative to its centre. The parent level
     * reads it when it sets the source point of the matching port edge or dummy edge.
     */
    private void setSourceOffset(Edge edge, double x, double y) {
        EdgeLayoutInfo info = (EdgeLayoutInfo) this.edgeInfo.get(edge);
        info.sourcePortOffset.x = x;
        info.sourcePortOffset.y = y;
    }

    /**
     * Stores where this edge enters the laid-out group, relative to its centre, for the parent
     * level.
     */
    private void setTargetOffset(Edge edge, double x, double y) {
        EdgeLayoutInfo info = (EdgeLayoutInfo) this.edgeInfo.get(edge);
        info.targetPortOffset.x = x;
        info.targetPortOffset.y = y;
    }

    /**
     * Creates the list the first time it is needed, so that several levels can append to the same
     * path.
     */
    private List getSourcePath(Edge edge) {
        EdgeLayoutInfo info = (EdgeLayoutInfo) this.edgeInfo.get(edge);
        if (info.sourceBends == null) {
            info.sourceBends = new ArrayList();
        }

        return info.sourceBends;
    }

    private List getTargetPath(Edge edge) {
        EdgeLayoutInfo info = (EdgeLayoutInfo) this.edgeInfo.get(edge);
        if (info.targetBends == null) {
            info.targetBends = new ArrayList();
        }

        return info.targetBends;
    }

    /**
     * Stores the strategy inside the delegate and installs the delegate again in the base, so the
     * base never calls the new strategy directly.
     */
    public void setLayerSequencer(RouteCalculator sequencer) {
        this.layoutDelegate.sequencer = sequencer;
        super.setLayerSequencer(this.layoutDelegate);
    }

    public void setLayerer(LayerAssigner2 layerer) {
        this.layoutDelegate.layerer = layerer;
        super.setLayerer(this.layoutDelegate);
    }

    public LayerAssigner2 getLayerer() {
        return this.layoutDelegate.layerer;
    }

    public RouteCalculator getLayerSequencer() {
        return this.layoutDelegate.sequencer;
    }

    public NodeBoundsCalculator getNodeBoundsCalculator() {
        return nodeBoundsCalculator;
    }

    public void setNodeBoundsCalculator(NodeBoundsCalculator calculator) {
        this.nodeBoundsCalculator = calculator;
    }

    public void setDrawer(Layout drawer) {
        this.layoutDelegate.drawer = drawer;
        super.setDrawer(this.layoutDelegate);
    }

    public Layout getDrawer() {
        return this.layoutDelegate.drawer;
    }

    /**
     * The base may choose a new drawer for the style, and that drawer is then wrapped.
     * layoutDelegate is still null while the base constructor runs, so a call at that point only
     * updates the base.
     */
    public void setLayoutStyle(byte style) {
        super.setLayoutStyle(style);
        if (this.layoutDelegate != null) {
            this.setDrawer(super.getDrawer());
        }

    }

    /**
     * Wraps whatever layerer the base chose for the strategy, in the same way as setLayoutStyle
     * does for the drawer.
     */
    public void setLayeringStrategy(byte strategy) {
        super.setLayeringStrategy(strategy);
        if (this.layoutDelegate != null) {
            this.setLayerer(super.getLayerer());
        }

    }

    /**
     * Gives the inner classes access to the base behaviour, bypassing this class's overrides.
     */
    boolean canLayoutDelegate(GraphLayoutBase graph) {
        return super.canLayout(graph);
    }

    /**
     * Runs the base hierarchic layout with the delegate installed. This is what the default stage
     * calls for every group.
     */
    void doLayoutDelegate(GraphLayoutBase graph) {
        super.doLayout(graph);
    }

    public boolean isAdjustPorts() {
        return this.adjustPorts;
    }

    public void setAdjustPorts(boolean adjustPorts) {
        this.adjustPorts = adjustPorts;
    }

    /**
     * Before the base builds its layers, each group node gets the size of its laid-out contents,
     * so the parent level makes room for it. Outside a grouped run nodeInfo is null and the base
     * runs unchanged.
     */
    protected NodeList[] createLayers(GraphLayoutBase graph, NodeMap layerMap, int layerCount) {
        if (this.nodeInfo != null) {
            // give group nodes the size of their laid out contents
            for (NodeCursor nc = graph.nodeCursor(); nc.valid(); nc.next()) {
                Node node = nc.current();
                NodeInfo info = (NodeInfo) this.nodeInfo.get(node);
                if (info != null) {
                    Rectangle2D nodeBounds = info.bounds;
                    if (nodeBounds != null) {
                        this.graph.
                                setNodeSize(node, nodeBounds.getWidth(), nodeBounds.getHeight());
                    }
                }
            }
        }

        return super.createLayers(graph, layerMap,
                layerCount);
    }

    public boolean isMementoEnabled() {
        return this.mementoEnabled;
    }

    public void setMementoEnabled(boolean enabled) {
        this.mementoEnabled = enabled;
    }

    /**
     * Holds what is recorded for one original edge. The path lists start as null and are created
     * on demand. The label arrays start as a shared empty array and are only replaced by non-empty
     * arrays.
     */
    static final class EdgeLayoutInfo {
        private final static Bend[] NO_LABELS = new Bend[0];
        public List sourceBends;
        public List targetBends;
        public Point2D.Double sourcePortOffset;
        public Point2D.Double targetPortOffset;
        public int minLayer;
        public int layerSpan;
        public double centerOffsetX = 0.0D;
        public double centerOffsetY = 0.0D;
        public Bend[] sourceLabels;
        public Bend[] targetLabels;
        public Bend[] centerLabels;

        EdgeLayoutInfo() {
            this.sourcePortOffset = new Point2D.Double();
            this.targetPortOffset = new Point2D.Double();
            this.centerLabels = NO_LABELS;
            this.targetLabels = NO_LABELS;
            this.sourceLabels = NO_LABELS;
        }

    }

    /**
     * The default stage: it calls the base doLayout through the owner, so the delegate's layer and
     * drawing hooks take part.
     */
    class DelegatingStage implements LayoutStage {
        private final IncrementalHierarchicLayouter owner;

        DelegatingStage() {
            this.owner = IncrementalHierarchicLayouter.this;
        }

        public boolean canLayout(GraphLayoutBase graph) {
            return this.owner.canLayoutDelegate(graph);
        }

        public void doLayout(GraphLayoutBase graph) {
            this.owner.doLayoutDelegate(graph);
        }
    }

    /**
     * The stage and strategy used while a memento is captured. It keeps the real layerer but
     * records every sequencing call instead of sequencing, and its applyLayout does nothing, so
     * node positions stay as they were.
     */
    final class MementoDelegate extends IncrementalHierarchicLayouter.LayoutDelegate implements LayoutStage {
        MementoBuilder builder;
        Object currentKey;
        private final IncrementalHierarchicLayouter owner;

        public MementoDelegate(MementoBuilder builder) {
            this.owner = IncrementalHierarchicLayouter.this;
            this.builder = builder;
        }

        /**
         * Passes the current group key, the dummy lists and the graph's current id, port and group
         * providers to the builder. It then returns the layers in node cursor order; every layer
         * value must lie in 0 to layerCount-1.
         */
        public NodeList[] calculateRoutes(GraphLayoutBase graph, NodeMap layerMap, int layerCount) {
            this.builder.record(this.currentKey, graph, layerMap, layerCount, this.topNodes, this.bottomNodes,
                    this.owner.graph.getDataProvider(LayoutStage.NODE_ID_KEY),
                    this.owner.graph.getDataProvider(LayoutStage.EDGE_ID_KEY),
                    this.owner.graph.getDataProvider(LayoutKeys.SOURCE_PORT_STYLE_KEY),
                    this.owner.graph.getDataProvider(LayoutKeys.TARGET_PORT_STYLE_KEY),
                    this.owner.graph.getDataProvider(LayoutKeys.SOURCE_GROUP_KEY),
                    this.owner.graph.getDataProvider(LayoutKeys.TARGET_GROUP_KEY));
            NodeList[] nodeLists = new NodeList[layerCount];

            for (int layer = 0; layer < nodeLists.length; ++layer) {
                nodeLists[layer] = new NodeList();
            }

            NodeCursor nc = graph.nodeCursor();

            while (nc.valid()) {
                nodeLists[layerMap.getInt(nc.current())].add(nc.current());
                nc.next();
            }

            return nodeLists;
        }

        public void applyLayout(GraphLayoutBase graph, NodeList[] layers, DataMap2 layerIds) {
        }

        public boolean canLayout(GraphLayoutBase graph) {
            return true;
        }

        public void doLayout(GraphLayoutBase graph) {
            this.owner.doLayoutDelegate(graph);
        }
    }

    /**
     * Forwards sequencing and drawing to the wrapped strategies. Layering is wrapped so that the
     * dummies around a group end up in the first and last layer.
     */
    class LayoutDelegate implements Layout, RouteCalculator, LayerAssigner2 {
        LayerAssigner2 layerer;
        RouteCalculator sequencer;
        Layout drawer;
        NodeList topNodes;
        NodeList bottomNodes;
        private final IncrementalHierarchicLayouter owner;

        LayoutDelegate() {
            this.owner = IncrementalHierarchicLayouter.this;
        }

        void setTopNodes(NodeList nodes) {
            this.topNodes = nodes;
        }

        void setBottomNodes(NodeList nodes) {
            this.bottomNodes = nodes;
        }

        /**
         * Hides the top and bottom dummies, lets the real layerer handle the rest, moves
         * everything down by one layer if there are top dummies, and then pins the dummies. For
         * example, three inner layers with both kinds of dummy become layers 1 to 3, with the top
         * at 0 and the bottom at 4, and the method returns 5.
         */
        public int assignLayer(GraphLayoutBase graph, NodeMap layerMap, EdgeList edges) {
            ContourGroup hider = new ContourGroup(graph);
            boolean hasTop = false;
            boolean hasBottom = false;
            if (this.topNodes != null && this.topNodes.size() > 0) {
                for (ListCell cell = this.topNodes.firstCell(); cell != null; cell = cell.succ()) {
                    Node topNode = (Node) cell.info();
                    if (graph.contains(topNode)) {
                        layerMap.setInt(topNode, 0);
                        hider.hideNode(topNode);
                        hasTop = true;
                    }
                }
            }

            if (this.bottomNodes != null && this.bottomNodes.size() > 0) {
                for (ListCell cell = this.bottomNodes.firstCell(); cell != null; cell = cell.succ()) {
                    Node bottomNode = (Node) cell.info();
                    if (graph.contains(bottomNode)) {
                        hider.hideNode(bottomNode);
                        hasBottom = true;
                    }
                }
            }

            int extraLayers = (hasTop ? 1 : 0) + (hasBottom ? 1 : 0);
            int componentCount;
            // A UnitSequencer layerer is treated as if the graph had one component.
            if (this.layerer instanceof UnitSequencer) {
                componentCount = 1;
            } else {
                componentCount = ComponentCounter.count(graph, this.owner.componentIndex);
            }

            int layerCount;
            if (componentCount > 1) {
                // layer each connected component on its own
                layerCount = 0;
                ContourGroup componentHider = new ContourGroup(graph);

                // Each component is layered on its own, with every other node hidden. All
                // components start at layer 0, and the result is the largest layer count among
                // them.
                for (int component = componentCount - 1; component >= 0; --component) {
                    NodeCursor nc = graph.nodeCursor();

                    while (nc.valid()) {
                        Node node = nc.current();
                        if (this.owner.componentIndex.getInt(node) != component) {
                            componentHider.hideNode(node);
                        }
                        nc.next();
                    }

                    layerCount = Math.max(layerCount, this.layerer.assignLayer(graph, layerMap, edges));
                    componentHider.unhideAll();
                }
            } else {
                layerCount = this.layerer.assignLayer(graph, layerMap, edges);
            }

            // The top and bottom dummies are still hidden at this point, so this shift moves only
            // the inner nodes.
            if (hasTop) {
                // make room for the top dummies in layer 0
                NodeCursor nc = graph.nodeCursor();

                while (nc.valid()) {
                    Node node = nc.current();
                    layerMap.setInt(node, layerMap.getInt(node) + 1);
                    nc.next();
                }
            }

            hider.unhideAll();
            if (hasTop) {
                for (ListCell cell = this.topNodes.firstCell(); cell != null; cell = cell.succ()) {
                    Node topNode = (Node) cell.info();
                    if (graph.contains(topNode)) {
                        layerMap.setInt(topNode, 0);
                    }
                }
            }

            if (hasBottom) {
                for (ListCell cell = this.bottomNodes.firstCell(); cell != null; cell = cell.succ()) {
                    Node bottomNode = (Node) cell.info();
                    if (graph.contains(bottomNode)) {
                        // Bottom dummies always go to the final layer of the returned count.
                        layerMap.setInt(bottomNode, layerCount + extraLayers - 1);
                    }
                }
            }

            return layerCount + extraLayers;
        }

        public NodeList[] calculateRoutes(GraphLayoutBase graph, NodeMap layerMap, int layerCount) {
            return this.sequencer.calculateRoutes(graph, layerMap, layerCount);
        }

        public void applyLayout(GraphLayoutBase graph, NodeList[] layers, DataMap2 layerIds) {
            this.drawer.applyLayout(graph, layers, layerIds);
        }

        public void setFixedNodes(NodeMap fixedNodes) {
            this.drawer.setFixedNodes(fixedNodes);
        }

        public void setBorderDistance(double dist) {
            this.drawer.setBorderDistance(dist);
        }

        public void setLayerDistance(double dist) {
            this.drawer.setLayerDistance(dist);
        }

        public void setEdgeSpacing(double space) {
            this.drawer.setEdgeSpacing(space);
        }

        public void setNodeDistance(double dist) {
            this.drawer.setNodeDistance(dist);
        }
    }

    /**
     * layoutGroup fills bounds and labels only for groups. Other nodes keep both as null.
     */
    static final class NodeInfo {
        public Rectangle2D bounds;
        public List labels;
    }
}
