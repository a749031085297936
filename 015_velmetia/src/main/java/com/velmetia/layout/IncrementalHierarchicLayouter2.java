/*
 * Configures a hierarchic layout and runs it through a lazily created HierarchicLayouter context.
 * Setters store options in fields or pass them on to the context, its incremental solver, the edge
 * model or the label layouter. doLayoutCore first assigns swimlane indices. prepareContext then
 * writes the options into the context as user data and chooses the layerer and sorter by routing
 * mode, and the context lays out the graph. Around that call the edge and node descriptor
 * providers are swapped for maps that fall back to the shared edge and port models, and the hints
 * provider is detached when routing is not simple. The finally block and restoreContext put all of
 * them back.
 */
package com.velmetia.layout;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.graph.PathCursor;
import com.velmetia.labels.AbstractLayouter2;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LabelLayoutDecorator;
import com.velmetia.labels.LabelLayouter;
import com.velmetia.labels.LayoutKeys;
import com.velmetia.obf.labels.NodeGroupKeys;
import com.velmetia.obf.stages.PortLayoutKeys;
import com.velmetia.obf.labels.SlotAssigner;
import com.velmetia.layout2.Arranger;
import com.velmetia.layout2.Assigner;
import com.velmetia.layout2.ConstraintIncrementalLayerer;
import com.velmetia.layout2.ConstraintRegistryApi;
import com.velmetia.obf.layout2.DefaultArranger;
import com.velmetia.layout2.DefaultLayerer;
import com.velmetia.layout2.HierarchicLayouter;
import com.velmetia.obf.layout2.LayererWrapper;
import com.velmetia.layout2.Layering;
import com.velmetia.layout2.Layerer;
import com.velmetia.layout2.LayoutListener;
import com.velmetia.layout2.PartitionGrid;
import com.velmetia.layout2.PhaseRunner;
import com.velmetia.obf.layout2.PortModel;
import com.velmetia.layout2.ResolvedEdge;
import com.velmetia.layout2.RouteInfo;
import com.velmetia.layout2.SequenceConstraints;
import com.velmetia.layout2.SortKey;
import com.velmetia.obf.layout2.SwimlaneLayoutImpl;
import com.velmetia.obf.util.Accessor;
import com.velmetia.obf.util.DataProviders;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class IncrementalHierarchicLayouter2 extends AbstractLayouter2 {

    public static final Object straightEdgesKey = "y.layout.IncrementalHierarchicLayouter.STRAIGHT_EDGES_DPKEY";
    /**
     * Provider key that doLayoutCore detaches from the graph for the run whenever the routing mode
     * is not EDGE_MODE_SIMPLE.
     */
    public static final Object savedEdgeKey = HierarchicLayouter.INCREMENTAL_HINTS_KEY;
    public static final Object sequencingKey = HierarchicLayouter.LAYER_VALUE_HOLDER_KEY;
    /**
     * Read by assignSwimlaneIndices, and handed to the SwimlaneLayoutImpl that prepareContext
     * installs.
     */
    public static final Object swimlaneDescriptorKey = LayoutKeys.SWIMLANE_DESCRIPTOR_KEY;
    /**
     * Codes accepted by setPolicy; any other value throws. POLICY_ASPECT_RATIO makes applyStrategy
     * wrap layerers in LayererWrapper and sets the aspect-ratio user data flag, while
     * POLICY_DEFAULT wraps them in DefaultLayerer.
     */
    public static final byte POLICY_ASPECT_RATIO = 0;
    public static final byte POLICY_DEFAULT = 1;
    /**
     * The only values setRoutingMode accepts. In simple mode prepareContext uses the fallback
     * strategy and edge ordering, and in orthogonal mode it uses the primary strategy and node
     * ordering.
     */
    public static final byte EDGE_MODE_SIMPLE = 0;
    public static final byte EDGE_MODE_ORTHOGONAL = 1;
    /**
     * Codes for applyStrategy and getStrategy. Codes 0, 2 and 3 map to SplitStrategy modes 0, 2
     * and 1, so code 3 is not mode 3. Codes 5 and 6 bypass the policy wrapper.
     */
    public static final byte STRATEGY_ASPECT_RATIO = 0;
    public static final byte STRATEGY_DEFAULT = 1;
    public static final byte STRATEGY_CASE_TWO = 2;
    public static final byte STRATEGY_CASE_THREE = 3;
    public static final byte STRATEGY_GROUP_NODE_EDGES = 4;
    public static final byte STRATEGY_SEQUENTIAL = 5;
    public static final byte STRATEGY_CASE_SIX = 6;
    /**
     * Returned by getStrategy when the layerer is not a recognised type; applyStrategy rejects it
     * with IllegalArgumentException.
     */
    public static final byte STRATEGY_NONE = -1;
    /**
     * setAlignment does not check its argument; prepareContext passes the byte to the context
     * unchanged as a Byte user data value.
     */
    public static final byte ALIGNMENT_LEFT = 18;
    public static final byte ALIGNMENT_CENTER = 66;
    public static final byte ALIGNMENT_RIGHT = 34;
    private byte alignment;
    /**
     * Providers that prepareContext detaches when the edge router wrapper is installed;
     * restoreContext reattaches them and nulls these fields, so the two calls must be paired.
     */
    private DataMap2 savedEdgeDataBefore;
    private DataMap2 savedEdgeDataAfter;
    private boolean compactionEnabled;
    private boolean recursiveGroupLayering;
    private byte policy;
    /**
     * Defaults to Long.MAX_VALUE and is passed to context.setLimit on each run.
     */
    private long timeLimit;
    /**
     * Created on first getContext call. The constructor calls it, so an overriding createContext
     * runs before the subclass's own field initialisers.
     */
    private HierarchicLayouter context;
    /**
     * Layerer used when routing is not simple; prepareContext may wrap it per run without changing
     * this field.
     */
    private Layerer primaryStrategy;
    private Arranger nodeOrdering;
    /**
     * Layerer used in EDGE_MODE_SIMPLE, paired there with edgeOrdering as the sorter.
     */
    private Layerer fallbackStrategy;
    private Arranger edgeOrdering;
    private byte routingMode;
    private RouteInfo edgeModel;
    private PortModel portModel;
    private double minimumLayerDistance;
    private boolean labelLayout;
    private boolean labelPlacement;
    /**
     * Taken from the context in the constructor and installed as label layouter whenever
     * labelLayout or labelPlacement is on.
     */
    private LabelLayouter labelTranslator;
    private boolean edgeRouterEnabled;
    private boolean edgeLabelsEnabled;
    /**
     * Set by prepareContext when the context had no listener; restoreContext then clears the
     * listener entirely instead of unwrapping it.
     */
    private boolean hasNoCoreGroup;

    public byte getAlignment() {
        return this.alignment;
    }

    public void setAlignment(byte alignment) {
        this.alignment = alignment;
    }

    public boolean isCompactionEnabled() {
        return this.compactionEnabled;
    }

    public void setCompactionEnabled(boolean compactionEnabled) {
        this.compactionEnabled = compactionEnabled;
    }

    public byte getPolicy() {
        return this.policy;
    }

    public void setPolicy(byte policy) {
        // A valid policy re-applies the current strategy so that its wrapper matches the new
        // policy. If getStrategy yields STRATEGY_NONE, applyStrategy throws after the policy field
        // has already changed.
        switch(policy) {
            case 0:
            case 1:
                this.policy = policy;
                this.applyStrategy(this.getStrategy());
                return;
            default:
                throw new IllegalArgumentException("Invalid policy: " + policy);
        }
    }

    public long getTimeLimit() {
        return this.timeLimit;
    }

    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    public boolean isRecursiveGroupLayering() {
        return this.recursiveGroupLayering;
    }

    public void setRecursiveGroupLayering(boolean recursiveGroupLayering) {
        this.recursiveGroupLayering = recursiveGroupLayering;
    }

    public IncrementalHierarchicLayouter2() {
        this.alignment = ALIGNMENT_CENTER;
        this.compactionEnabled = false;
        this.recursiveGroupLayering = true;
        this.policy = POLICY_DEFAULT;
        this.timeLimit = Long.MAX_VALUE;
        this.minimumLayerDistance = 20.0D;
        this.labelLayout = false;
        this.labelPlacement = false;
        this.edgeRouterEnabled = false;
        this.edgeLabelsEnabled = false;
        this.hasNoCoreGroup = false;
        // Parallel edge handling and component splitting in the base class start disabled.
        this.setParallelEdgeLayouterEnabled(false);
        this.setComponentStageEnabled(false);
        this.routingMode = EDGE_MODE_ORTHOGONAL;
        // The label translator, sorter and layerer are copied from the fresh context. The two
        // calls below then replace the copied layerer with DefaultStrategy and set a LayerAssigner
        // as fallback.
        HierarchicLayouter context = this.getContext();
        this.labelTranslator = context.getLabelTranslator();
        this.nodeOrdering = context.getSorter();
        this.primaryStrategy = context.getLayerer();
        this.setFallbackStrategy(new LayerAssigner());
        this.setPrimaryStrategy(new DefaultStrategy());
    }

    public boolean isEdgeLabelsEnabled() {
        return this.edgeLabelsEnabled;
    }

    public void setEdgeLabelsEnabled(boolean edgeLabelsEnabled) {
        this.edgeLabelsEnabled = edgeLabelsEnabled;
    }

    public boolean isEdgeRouterEnabled() {
        return this.edgeRouterEnabled;
    }

    public void setEdgeRouterEnabled(boolean enabled) {
        this.edgeRouterEnabled = enabled;
    }

    public void setPartitionEnabled(boolean partitionEnabled) {
        this.getEdgeModel().setPartitionEnabled(partitionEnabled);
    }

    public boolean isPartitionEnabled() {
        return this.getEdgeModel().isPartitionEnabled();
    }

    public void setLabelLayout(boolean labelLayout) {
        // Edge label placing and updating follow labelLayout, and node label placing follows
        // labelPlacement. When both flags are off, only the label layouter is disabled, and the
        // decorator keeps its last settings.
        int controlFlag = AbstractLayout.flag;
        this.labelLayout = labelLayout;
        if (this.labelLayout || this.labelPlacement) {
            this.setLabelLayouter(this.labelTranslator);
            LabelLayouter translator = this.getLabelLayouter();
            if (translator instanceof LabelLayoutDecorator) {
                ((LabelLayoutDecorator)translator).setEdgeLabelPlacing(this.labelLayout);
                ((LabelLayoutDecorator)translator).setEdgeLabelUpdate(this.labelLayout);
                ((LabelLayoutDecorator)translator).setNodeLabelPlacing(this.labelPlacement);
                if (controlFlag == 0) {
                    this.setLabelLayouterEnabled(true);
                    return;
                }
            }

            // Reached when either flag is on but the installed translator is not a
            // LabelLayoutDecorator; the field keeps the new value.
            throw new IllegalStateException("No LabelLayoutTranslator registered");
        }

        this.setLabelLayouterEnabled(false);
    }

    public boolean isLabelLayoutApplied() {
        // Reads the decorator's flags, not the field, so it reflects what the installed translator
        // will do. It throws only when labelLayout is set but no decorator is present.
        LabelLayouter translator = this.getLabelLayouter();
        if (translator instanceof LabelLayoutDecorator) {
            return ((LabelLayoutDecorator)translator).isEdgeLabelPlacing() && ((LabelLayoutDecorator)translator).isEdgeLabelUpdate();
        } else if (this.labelLayout) {
            throw new IllegalStateException("No LabelLayoutTranslator registered");
        } else {
            return false;
        }
    }

    public void setLabelPlacement(boolean labelPlacement) {
        this.labelPlacement = labelPlacement;
        // Re-runs setLabelLayout so that the decorator's node-placing flag and the enabled state
        // pick up the new value.
        this.setLabelLayout(this.labelLayout);
    }

    public boolean isLabelPlacementEnabled() {
        LabelLayouter translator = this.getLabelLayouter();
        if (translator instanceof LabelLayoutDecorator) {
            return ((LabelLayoutDecorator)translator).isNodeLabelPlacing();
        } else if (this.labelPlacement) {
            throw new IllegalStateException("No LabelLayoutTranslator registered");
        } else {
            return false;
        }
    }

    public void setMinimumLayerDistance(double minimumLayerDistance) {
        this.minimumLayerDistance = minimumLayerDistance;
    }

    public double getMinimumLayerDistance() {
        return this.minimumLayerDistance;
    }

    /**
     * These distances live in the context's incremental solver, not in this class; each accessor
     * throws IllegalStateException if that solver is not a ResolvedEdge.
     */
    public void setNodeToNodeDistance(double distance) {
        this.getNodePlacer().setNodeToNodeDistance(distance);
    }

    public double getNodeToNodeDistance() {
        return this.getNodePlacer().getNodeToNodeDistance();
    }

    public void setNodeToEdgeDistance(double distance) {
        this.getNodePlacer().setNodeToEdgeDistance(distance);
    }

    public double getNodeToEdgeDistance() {
        return this.getNodePlacer().getNodeToEdgeDistance();
    }

    public void setEdgeToEdgeDistance(double distance) {
        this.getNodePlacer().setEdgeToEdgeDistance(distance);
    }

    public double getEdgeToEdgeDistance() {
        return this.getNodePlacer().getEdgeToEdgeDistance();
    }

    protected ResolvedEdge getNodePlacer() {
        Layering placer = this.getContext().getIncrementalSolver();
        if (placer instanceof ResolvedEdge) {
            return (ResolvedEdge)placer;
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Override point for getContext; it is called once per instance, during construction.
     */
    protected HierarchicLayouter createContext() {
        return new HierarchicLayouter();
    }

    public HierarchicLayouter getContext() {
        if (this.context == null) {
            this.context = this.createContext();
        }

        return this.context;
    }

    public void applyStrategy(byte strategy) {
        // Each call builds a new layerer instance, so settings made on a previous strategy object
        // are lost.
        DefaultLayerer delegate = null;
        LayererWrapper wrapper = null;
        Layerer layerer;
        switch(strategy) {
            case 0: {
                SplitStrategy splitStrategy = new SplitStrategy();
                splitStrategy.setMode((byte)0);
                layerer = splitStrategy;
                break;
            }
            case 1:
                layerer = new LayerAssigner();
                break;
            case 2: {
                SplitStrategy splitStrategy = new SplitStrategy();
                splitStrategy.setMode((byte)2);
                layerer = splitStrategy;
                break;
            }
            case 3: {
                SplitStrategy splitStrategy = new SplitStrategy();
                splitStrategy.setMode((byte)1);
                layerer = splitStrategy;
                break;
            }
            case 4:
                layerer = new GroupNodeEdgesStrategy();
                // Writes the flag on the context directly. prepareContext only defaults this key
                // to TRUE when no Boolean is stored, so this FALSE stays for later runs, even
                // after another strategy is applied.
                this.context.setUserData("y.layout.hierarchic.incremental.HierarchicLayouter.considerGroupNodeEdges", Boolean.FALSE);
                break;
            case 5:
                // Strategies 5 and 6 are installed without a policy wrapper and also switch
                // recursive group layering off, which applying another strategy later does not
                // undo.
                this.setPrimaryStrategy(new UnitSequencer());
                this.setRecursiveGroupLayering(false);
                return;
            case 6:
                this.setPrimaryStrategy(new ConstrainedRanker());
                this.setRecursiveGroupLayering(false);
                return;
            default:
                throw new IllegalArgumentException("Unknown strategy: " + strategy);
        }

        if (this.policy == POLICY_ASPECT_RATIO) {
            wrapper = new LayererWrapper(layerer);
            this.setPrimaryStrategy(wrapper);
        } else {
            delegate = new DefaultLayerer(layerer);
            this.setPrimaryStrategy(delegate);
        }

    }

    public byte getStrategy() {
        // Unwraps at most one level each of DefaultLayerer, LayererWrapper and PhaseRunner, in
        // that order. For example, DefaultLayerer around a SplitStrategy in mode 1 yields 3, and
        // any other type yields -1.
        Object layerer = this.getPrimaryStrategy();
        if (layerer instanceof DefaultLayerer) {
            layerer = ((DefaultLayerer)layerer).getDelegate();
        }

        if (layerer instanceof LayererWrapper) {
            layerer = ((LayererWrapper)layerer).getDelegate();
        }

        if (layerer instanceof PhaseRunner) {
            layerer = ((PhaseRunner)layerer).getDelegate();
        }

        if (layerer instanceof SplitStrategy) {
            switch(((SplitStrategy)layerer).getMode()) {
                case 0:
                    return 0;
                case 1:
                    return 3;
                case 2:
                    return 2;
                default:
                    return -1;
            }
        }

        if (layerer instanceof LayerAssigner) {
            return 1;
        } else if (layerer instanceof UnitSequencer) {
            return 5;
        } else if (layerer instanceof ConstrainedRanker) {
            return 6;
        } else {
            return (byte)(layerer instanceof GroupNodeEdgesStrategy ? 4 : -1);
        }
    }

    public boolean canLayoutCore(GraphLayoutBase graph) {
        return this.getContext().isApplicable(graph);
    }

    // Gives every swimlane descriptor its index; fixed (non-resizable) lanes are ranked before resizable ones.
    private void assignSwimlaneIndices(GraphLayoutBase graph) {
        int controlFlag = AbstractLayout.flag;
        // Without a descriptor provider the method does nothing; descriptors are also left
        // untouched when every lane is resizable.
        DataMap2 descriptorDP = graph.getDataProvider(swimlaneDescriptorKey);
        if (descriptorDP != null) {
            NodeMap nodeMap = graph.createNodeMap();
            // One Slot per distinct descriptor, keyed by its equals and hashCode, so every node in
            // the same lane shares a slot object through nodeMap.
            Map slotMap = new HashMap();
            EdgeList2 comparableList = new EdgeList2();
            boolean hasNonResizable = false;
            NodeCursor nodes = graph.nodes();

            while(nodes.ok()) {
                Node node = nodes.node();
                SortKey resize = (SortKey)descriptorDP.get(node);
                if (controlFlag != 0) {
                    break;
                }

                if (resize != null) {
                    if (!slotMap.containsKey(resize)) {
                        comparableList.add(resize);
                        // The slot starts at order 0; its flag is set when the lane cannot be
                        // resized.
                        SlotAssigner.Slot slot = new SlotAssigner.Slot(0, !resize.isResizable());
                        nodeMap.set(node, slot);
                        slotMap.put(resize, slot);
                        if (controlFlag != 0) {
                            nodeMap.set(node, (SlotAssigner.Slot)slotMap.get(resize));
                        }
                    } else {
                        nodeMap.set(node, (SlotAssigner.Slot)slotMap.get(resize));
                    }

                    hasNonResizable = hasNonResizable || !resize.isResizable();
                }

                nodes.next();
                if (controlFlag != 0) {
                    break;
                }
            }

            if (hasNonResizable) {
                // Fixed lanes sort ahead of resizable ones and keep their compareTo order among
                // themselves, while resizable lanes compare as equal. For example, fixed A below B
                // plus resizable R gives the orders A=0, B=1, R=2.
                comparableList.sort(new Comparator() {
                    public int compare(Object a, Object b) {
                        SortKey first = (SortKey)a;
                        SortKey second = (SortKey)b;
                        if (first.isResizable()) {
                            return second.isResizable() ? 0 : 1;
                        } else {
                            return second.isResizable() ? -1 : first.compareTo(b);
                        }
                    }
                });
                int order = 0;
                PathCursor dummy = comparableList.cursor();

                while(dummy.ok()) {
                    Object cp = dummy.current();
                    SlotAssigner.Slot slot = (SlotAssigner.Slot)slotMap.get(cp);
                    slot.setOrder(order++);
                    dummy.next();
                    if (controlFlag != 0) {
                        break;
                    }
                }

                // assignRanks works on the slots reached through nodeMap; the loop below copies
                // each node's final slot order back into its descriptor as an Integer key.
                SlotAssigner.assignRanks(graph, nodeMap, 5, 2);
                NodeCursor nodeCursor = graph.nodes();

                while(nodeCursor.ok()) {
                    Node node = nodeCursor.node();
                    SortKey key = (SortKey)descriptorDP.get(node);
                    if (controlFlag != 0) {
                        return;
                    }

                    if (key != null) {
                        SlotAssigner.Slot slot = (SlotAssigner.Slot)nodeMap.get(node);
                        key.setKey(new Integer(slot.getOrder()));
                    }

                    nodeCursor.next();
                    if (controlFlag != 0) {
                        break;
                    }
                }
            }

            // The node map is disposed only on paths that reach this line.
            graph.disposeNodeMap(nodeMap);
        }

    }

    public void doLayoutCore(GraphLayoutBase graph) {
        int controlFlag = AbstractLayout.flag;
        // A null graph is ignored silently rather than rejected.
        if (graph == null) {
            return;
        }

        // Swimlane keys must be final before prepareContext, which may install a listener that
        // reads the same descriptors.
        this.assignSwimlaneIndices(graph);
        HierarchicLayouter context = this.getContext();
        this.prepareContext(graph, context);
        DataMap2 edgeDescriptorDP = graph.getDataProvider(HierarchicLayouter.EDGE_DESCRIPTOR_KEY);
        DataMap2 edgeDescriptor;
        // Without a user provider, every edge gets the shared edge model. With one, FallbackMap
        // supplies the edge model only where the user map returns null.
        if (edgeDescriptorDP == null) {
            edgeDescriptor = DataProviders.createConstant(this.getEdgeModel());
            if (controlFlag != 0) {
                graph.removeDataProvider(HierarchicLayouter.EDGE_DESCRIPTOR_KEY);
                edgeDescriptor = new FallbackMap(edgeDescriptorDP, this.getEdgeModel());
            }
        } else {
            // The user provider is removed before the wrapper is added, so the context sees only
            // the wrapper; the finally block restores the original.
            graph.removeDataProvider(HierarchicLayouter.EDGE_DESCRIPTOR_KEY);
            edgeDescriptor = new FallbackMap(edgeDescriptorDP, this.getEdgeModel());
        }

        graph.addDataProvider(HierarchicLayouter.EDGE_DESCRIPTOR_KEY, edgeDescriptor);
        DataMap2 nodeDescriptorDP = graph.getDataProvider(HierarchicLayouter.NODE_DESCRIPTOR_KEY);
        DataMap2 nodeDescriptor;
        if (nodeDescriptorDP == null) {
            nodeDescriptor = DataProviders.createConstant(this.getPortModel());
            if (controlFlag != 0) {
                graph.removeDataProvider(HierarchicLayouter.NODE_DESCRIPTOR_KEY);
                nodeDescriptor = new FallbackMap(nodeDescriptorDP, this.getPortModel());
            }
        } else {
            graph.removeDataProvider(HierarchicLayouter.NODE_DESCRIPTOR_KEY);
            nodeDescriptor = new FallbackMap(nodeDescriptorDP, this.getPortModel());
        }

        graph.addDataProvider(HierarchicLayouter.NODE_DESCRIPTOR_KEY, nodeDescriptor);
        DataMap2 savedEdgeMap = null;
        // In orthogonal mode the hints provider is hidden for the run and remembered here for
        // restoration.
        if (this.getRoutingMode() != EDGE_MODE_SIMPLE) {
            savedEdgeMap = graph.getDataProvider(savedEdgeKey);
            graph.removeDataProvider(savedEdgeKey);
        }

        try {
            // The finally block restores every provider and the context even if the layout throws,
            // so a failed run does not leave wrapper maps on the graph.
            context.doLayout(graph);
        } finally {
            graph.removeDataProvider(HierarchicLayouter.EDGE_DESCRIPTOR_KEY);
            // If the graph had no provider of its own, the key is left empty after the run.
            if (edgeDescriptorDP != null) {
                graph.addDataProvider(HierarchicLayouter.EDGE_DESCRIPTOR_KEY, edgeDescriptorDP);
            }

            graph.removeDataProvider(HierarchicLayouter.NODE_DESCRIPTOR_KEY);
            if (nodeDescriptorDP != null) {
                graph.addDataProvider(HierarchicLayouter.NODE_DESCRIPTOR_KEY, nodeDescriptorDP);
            }

            if (this.getRoutingMode() != EDGE_MODE_SIMPLE && savedEdgeMap != null) {
                graph.addDataProvider(savedEdgeKey, savedEdgeMap);
            }

            this.restoreContext(graph, context);
        }

    }

    protected void prepareContext(GraphLayoutBase graph, HierarchicLayouter context) {
        int controlFlag = AbstractLayout.flag;
        // Records whether the caller left the listener slot empty; only then may a swimlane
        // listener be installed and later removed.
        this.hasNoCoreGroup = context.getLayoutListener() == null;
        if (this.hasNoCoreGroup) {
            // The swimlane listener is added only when port layouts or node or edge group data are
            // present.
            if (graph.getDataProvider(PortLayoutKeys.NODE_PORT_LAYOUTS_DPKEY) != null || graph.getDataProvider(NodeGroupKeys.NODE_GROUP_KEY) != null || graph.getDataProvider(NodeGroupKeys.EDGE_GROUP_KEY) != null) {
                SwimlaneLayoutImpl swimlaneLayout = new SwimlaneLayoutImpl();
                swimlaneLayout.setDescriptor(swimlaneDescriptorKey);
                context.setLayoutListener(swimlaneLayout);
            }
        }

        // The instanceof checks keep repeated runs from wrapping a listener twice. The label
        // wrapper goes on first and the router wrapper outside it, and restoreContext unwraps in
        // reverse order.
        if (this.edgeLabelsEnabled && !(context.getLayoutListener() instanceof EdgeLabelWrapper)) {
            context.setLayoutListener(new EdgeLabelWrapper(context.getLayoutListener()));
        }

        if (this.edgeRouterEnabled && !(context.getLayoutListener() instanceof EdgeRouterWrapper)) {
            // The saved-edge providers are held in fields and detached while the router wrapper is
            // active.
            this.savedEdgeDataBefore = graph.getDataProvider(LayoutKeys.SAVED_EDGE_BEFORE_KEY);
            graph.removeDataProvider(LayoutKeys.SAVED_EDGE_BEFORE_KEY);
            this.savedEdgeDataAfter = graph.getDataProvider(LayoutKeys.SAVED_EDGE_AFTER_KEY);
            graph.removeDataProvider(LayoutKeys.SAVED_EDGE_AFTER_KEY);
            context.setLayoutListener(new EdgeRouterWrapper(context.getLayoutListener()));
        }

        context.setLimit(this.getTimeLimit());
        context.setUserData("DefaultEdgeRouter.defaultMinLayerDistance", new Double(this.minimumLayerDistance));
        context.setUserData("DefaultEdgeRouter.minimumEdgeDistance", new Double(this.getEdgeModel().getMinimumEdgeDistance()));
        // Recursive layering is written on every run, but inter-edge promotion and group-node-edge
        // handling are only defaulted when no Boolean is stored yet, so values set on the context
        // by callers survive.
        context.setUserData("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.enabled", this.isRecursiveGroupLayering() ? Boolean.TRUE : Boolean.FALSE);
        if (!(context.getUserData("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.interEdgePromotionEnabled") instanceof Boolean)) {
            context.setUserData("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.interEdgePromotionEnabled", this.isRecursiveGroupLayering() ? Boolean.TRUE : Boolean.FALSE);
        }

        if (!(context.getUserData("y.layout.hierarchic.incremental.HierarchicLayouter.considerGroupNodeEdges") instanceof Boolean)) {
            context.setUserData("y.layout.hierarchic.incremental.HierarchicLayouter.considerGroupNodeEdges", Boolean.TRUE);
        }

        context.setUserData("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.alignment", new Byte(this.getAlignment()));
        context.setUserData("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.compactionEnabled", this.isCompactionEnabled() ? Boolean.TRUE : Boolean.FALSE);
        context.setUserData("y.layout.hierarchic.incremental.HierarchicLayouter.useAspectRatioLayerer", this.policy == POLICY_ASPECT_RATIO ? Boolean.TRUE : Boolean.FALSE);
        // A mixed row orientation in the partition grid or a constraint registry on the graph both
        // call for the constraint-aware layerer.
        boolean mixedGroupsPresent = PartitionGrid.hasMixedRowOrientation(graph) || graph.getDataProvider(ConstraintRegistryApi.CONSTRAINT_REGISTRY_KEY) != null;
        switch(this.getRoutingMode()) {
            case 0:
                // Simple mode returns here and never uses the primary strategy or node ordering.
                context.setLayerer(this.getFallbackStrategy());
                context.setSorter(this.getEdgeOrdering());
                if (controlFlag == 0) {
                    return;
                }
            default:
                // A new ConstraintIncrementalLayerer is built around the primary strategy on each
                // run unless the primary strategy already is one; the primaryStrategy field itself
                // is never replaced.
                if (mixedGroupsPresent && !(this.getPrimaryStrategy() instanceof ConstraintIncrementalLayerer)) {
                    context.setLayerer(new ConstraintIncrementalLayerer(this.getPrimaryStrategy()));
                    if (controlFlag != 0) {
                        context.setLayerer(this.getPrimaryStrategy());
                    }
                } else {
                    context.setLayerer(this.getPrimaryStrategy());
                }

                context.setSorter(this.getNodeOrdering());
        }
    }

    protected void restoreContext(GraphLayoutBase graph, HierarchicLayouter context) {
        int controlFlag = AbstractLayout.flag;
        // When prepareContext started from an empty slot, clearing the listener drops the swimlane
        // listener and both wrappers at once.
        if (this.hasNoCoreGroup) {
            context.setLayoutListener((LayoutListener)null);
        }

        if (!this.hasNoCoreGroup || controlFlag != 0) {
            // Otherwise the wrappers are peeled off router first, then labels, undoing
            // prepareContext's order so the caller's listener is restored.
            if (this.edgeRouterEnabled && context.getLayoutListener() instanceof EdgeRouterWrapper) {
                context.setLayoutListener(((EdgeRouterWrapper)context.getLayoutListener()).getWrapped());
            }

            if (this.edgeLabelsEnabled && context.getLayoutListener() instanceof EdgeLabelWrapper) {
                context.setLayoutListener(((EdgeLabelWrapper)context.getLayoutListener()).getWrapped());
            }
        }

        // Reattaches the saved-edge providers detached in prepareContext and clears the fields so
        // that a later run does not reattach stale maps.
        if (this.savedEdgeDataBefore != null) {
            graph.addDataProvider(LayoutKeys.SAVED_EDGE_BEFORE_KEY, this.savedEdgeDataBefore);
            this.savedEdgeDataBefore = null;
        }

        if (this.savedEdgeDataAfter != null) {
            graph.addDataProvider(LayoutKeys.SAVED_EDGE_AFTER_KEY, this.savedEdgeDataAfter);
            this.savedEdgeDataAfter = null;
        }

    }

    public Arranger getLayerSorter() {
        return this.getContext().getKindProvider();
    }

    public SequenceConstraints getLayeringModel(GraphLayoutBase graph) {
        return this.getContext().findRightPoint(graph);
    }

    public ConstraintRegistryApi getGroupingStrategy(Graph graph) {
        return this.getContext().createConstraintRegistry(graph);
    }

    public Layerer getPrimaryStrategy() {
        return this.primaryStrategy;
    }

    public void setPrimaryStrategy(Layerer value) {
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.primaryStrategy = value;
        }
    }

    public Arranger getNodeOrdering() {
        return this.nodeOrdering;
    }

    public void setNodeOrdering(Arranger value) {
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.nodeOrdering = value;
        }
    }

    public Assigner getSpacingPolicy() {
        return this.getContext().getPortAssigner();
    }

    /**
     * The value is stored on the context, not in a field of this class, so it also affects direct
     * users of getContext.
     */
    public void setSpacingPolicy(Assigner value) {
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.getContext().setPortAssigner(value);
        }
    }

    /**
     * Created lazily if unset; the constructor normally sets a LayerAssigner here instead.
     */
    public Layerer getFallbackStrategy() {
        if (this.fallbackStrategy == null) {
            this.fallbackStrategy = new UnitSequencer();
        }

        return this.fallbackStrategy;
    }

    public void setFallbackStrategy(Layerer value) {
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.fallbackStrategy = value;
        }
    }

    public Arranger getEdgeOrdering() {
        // Created lazily, so edge ordering exists only when simple mode or a caller asks for it.
        if (this.edgeOrdering == null) {
            this.edgeOrdering = new DefaultArranger();
        }

        return this.edgeOrdering;
    }

    public void setEdgeOrdering(Arranger value) {
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.edgeOrdering = value;
        }
    }

    public byte getRoutingMode() {
        return this.routingMode;
    }

    public void setRoutingMode(byte routingMode) {
        // Any value other than the two routing mode constants throws.
        if (routingMode != EDGE_MODE_ORTHOGONAL && routingMode != EDGE_MODE_SIMPLE) {
            throw new IllegalArgumentException();
        } else {
            this.routingMode = routingMode;
        }
    }

    protected RouteInfo createEdgeModel() {
        return new RouteInfo();
    }

    public RouteInfo getEdgeModel() {
        // Created on first use. The partition settings and the minimum edge distance read in
        // prepareContext come from this object, and it is the default in the edge descriptor map.
        if (this.edgeModel == null) {
            this.edgeModel = this.createEdgeModel();
        }

        return this.edgeModel;
    }

    public void setEdgeModel(RouteInfo value) {
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.edgeModel = value;
        }
    }

    protected PortModel createPortModel() {
        return new PortModel();
    }

    public PortModel getPortModel() {
        // Created on first use; doLayoutCore uses it as the default node descriptor.
        if (this.portModel == null) {
            this.portModel = this.createPortModel();
        }

        return this.portModel;
    }

    public void setPortModel(PortModel value) {
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.portModel = value;
        }
    }

    // Reads from the wrapped map and falls back to a default value where it has none.
    private static final class FallbackMap extends Accessor {
        private final DataMap2 sourceMap;
        private final Object defaultValue;

        public FallbackMap(DataMap2 sourceMap, Object defaultValue) {
            this.sourceMap = sourceMap;
            this.defaultValue = defaultValue;
        }

        public Object get(Object key) {
            Object value = this.sourceMap.get(key);
            // An entry that the source map holds as null also yields the default.
            return value == null ? this.defaultValue : value;
        }
    }
}
