package com.velmetia.obf.treelayout;

import com.velmetia.labels.AbstractLayouter2;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LabelLayoutDecorator;
import com.velmetia.labels.LabelLayouter;
import com.velmetia.labels.LayoutCleaner;
import com.velmetia.obf.partition.TreeUtil;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.GraphException;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.compaction.CompactionGraph;
import com.velmetia.obf.config.LayouterConfig;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Chooses between two layout paths. With every setting at its default it runs a plain
 * TreeLayoutRunner. Otherwise it gives each node its own placer, comparator and port placer and
 * runs a label aware tree layout.
 */
public class TreeLayouter extends AbstractLayouter2 {
    public static final byte POLICY_NONE = 0;
    public static final byte POLICY_LEVEL_ONE = 1;
    public static final byte POLICY_LEVEL_TWO = 2;
    public static final byte POLICY_LEVEL_THREE = 3;
    public static final byte POLICY_LEVEL_FOUR = 4;
    public static final byte POLICY_LEVEL_FIVE = 5;

    public static final int ROOT_CENTERED = 0;
    public static final int ROOT_LEFT = 1;
    public static final int ROOT_RIGHT = 2;
    public static final int ORIENTATION_VERTICAL = 0;
    public static final int ORIENTATION_HORIZONTAL = 1;

    /**
     * needsLabelPass compares against these exact values, so changing a default changes which path
     * a default-configured layouter takes.
     */
    static final double DEFAULT_LOW_RATIO = 0.3D;
    static final double DEFAULT_HALF_RATIO = 0.5D;
    private byte routingPolicy;
    private Comparator childComparator;
    private int placerType;
    private int branchThreshold;
    private boolean treeMode;
    private boolean leafCompaction;
    private double levelDistance;
    private double siblingDistance;
    private boolean labelOverlapRemoval;
    private boolean labelAwareRouting;
    private double spacingRatio;
    private double ratioFactor;
    private Flags.LayoutOption compactionMode;

    /**
     * Creates a new instance in tree mode.
     */
    public TreeLayouter() {
        // This policy, together with leafCompaction true and the defaults below, is the only
        // setting that keeps needsLabelPass false.
        this.routingPolicy = POLICY_LEVEL_FIVE;
        this.childComparator = new EdgeComparator();
        this.treeMode = true;
        this.leafCompaction = true;
        this.levelDistance = 20.0D;
        this.siblingDistance = 40.0D;
        this.spacingRatio = DEFAULT_LOW_RATIO;
        this.ratioFactor = DEFAULT_HALF_RATIO;
        this.compactionMode = Flags.LayoutOption.DEFAULT;
        // The parallel edge stage is always kept as the inverse of treeMode, as the generic tree
        // layouter keeps it to edge compaction; setTreeMode keeps the same rule.
        this.setParallelEdgeLayouterEnabled(!this.treeMode);
        LabelLayouter coreLayouter = this.getLabelLayouter();
        if (coreLayouter instanceof LayouterConfig) {
            ((LayouterConfig)coreLayouter).setEnabled(false);
        }

    }

    /**
     * doLayout throws GraphException when this returns false, so both paths only ever see graphs
     * accepted here.
     */
    public boolean canLayoutCore(GraphLayoutBase graph) {
        return TreeLayouter2.isTree(graph, this.isTreeMode());
    }

    /**
     * Specifies whether the compact node layouter instead of the level based tree layout
     * is used as the default placer of the nodes.
     * 
     * @param newValue <code>true</code> for the compact node layouter; <code>false</code> otherwise.
     */
    public void setLeafCompaction(boolean newValue) {
        this.leafCompaction = newValue;
    }

    /**
     * Determines whether the compact node layouter instead of the level based tree layout
     * is used as the default placer of the nodes. The default is <code>true</code>.
     * 
     * @return <code>true</code> for the compact node layouter; <code>false</code> otherwise.
     */
    public boolean isLeafCompaction() {
        return this.leafCompaction;
    }

    /**
     * Specifies the routing policy to be used. Valid arguments are <code>POLICY_NONE</code> and <code>POLICY_LEVEL_...</code>.
     * 
     * @param routingPolicy one of <code>POLICY_NONE</code> and <code>POLICY_LEVEL_...</code>
     * @throws IllegalArgumentException for any other value
     * 
     * @see #POLICY_NONE
     * @see #POLICY_LEVEL_ONE
     * @see #POLICY_LEVEL_TWO
     * @see #POLICY_LEVEL_THREE
     * @see #POLICY_LEVEL_FOUR
     * @see #POLICY_LEVEL_FIVE
     */
    public void setRoutingPolicy(byte routingPolicy) {
        // A value outside 0 to 5 reaches the throw without being stored, so the previous policy
        // stays in effect.
        switch(routingPolicy) {
        case POLICY_NONE:
        case POLICY_LEVEL_ONE:
        case POLICY_LEVEL_TWO:
        case POLICY_LEVEL_THREE:
        case POLICY_LEVEL_FOUR:
        case POLICY_LEVEL_FIVE:
            this.routingPolicy = routingPolicy;
            if (Flags.enabled) {
                break;
            }
            return;
        default:
            break;
        }
        throw new IllegalArgumentException("Invalid policy: " + routingPolicy);
    }

    /**
     * Gets the routing policy in use. The returned value is either <code>POLICY_NONE</code> or one of <code>POLICY_LEVEL_...</code>.
     * The default is <code>POLICY_LEVEL_FIVE</code>.
     * 
     * @return one of <code>POLICY_NONE</code> and <code>POLICY_LEVEL_...</code>
     * 
     * @see #POLICY_NONE
     * @see #POLICY_LEVEL_ONE
     * @see #POLICY_LEVEL_TWO
     * @see #POLICY_LEVEL_THREE
     * @see #POLICY_LEVEL_FOUR
     * @see #POLICY_LEVEL_FIVE
     */
    public byte getRoutingPolicy() {
        return this.routingPolicy;
    }

    /**
     * The connector style for levelLayout is 3 when the branch threshold is 0 (the default) and 1
     * otherwise.
     */
    private byte resolveLevelStyle() {
        return this.getBranchThreshold() == 0 ? TreeLayout.STYLE_ELBOW : TreeLayout.STYLE_SQUARE;
    }

    /**
     * Determines whether the graph is expected to be of tree topology.
     * 
     * @param newValue <code>true</code> for tree layouts; <code>false</code> for general cases
     */
    public void setTreeMode(boolean newValue) {
        this.treeMode = newValue;
        this.setParallelEdgeLayouterEnabled(!newValue);
    }

    /**
     * Determines whether the graph is expected to be of tree topology. This is the default.
     * 
     * @return <code>true</code> for tree layouts; <code>false</code> for general cases
     */
    public boolean isTreeMode() {
        return this.treeMode;
    }

    public void doLayoutCore(GraphLayoutBase graph) {
        if (!this.canLayoutCore(graph)) {
            throw new GraphException("Graph is not a tree");
        } else {
            boolean need = this.needsLabelPass(graph);
            // When Flags.enabled is false, the complex path replaces the plain path and the
            // LayoutCleaner pass below is skipped.
            if (need) {
                this.runComplexLayout(graph);
                if (!Flags.enabled) {
                    return;
                }
            }

            this.runTreeLayout(graph);
            (new LayoutCleaner()).doLayout(graph);
        }
    }

    // Any setting that differs from the defaults requires the configurable per-node layout.
    private boolean needsLabelPass(GraphLayoutBase graph) {
        // Only POLICY_LEVEL_FIVE with leafCompaction on avoids the complex pass; every other
        // policy forces it. A changed spacing ratio counts only when the branch threshold is
        // exactly 1. Distances, the comparator and the placer type never force it, because both
        // paths receive them.
        return this.compactionMode != Flags.LayoutOption.DEFAULT
                || this.labelOverlapRemoval
                || this.labelAwareRouting
                || requiresTreeLabelling(graph)
                || this.ratioFactor != DEFAULT_HALF_RATIO
                || this.branchThreshold == 1 && this.spacingRatio != DEFAULT_LOW_RATIO
                || this.routingPolicy == POLICY_LEVEL_THREE
                || this.routingPolicy == POLICY_LEVEL_ONE
                || this.routingPolicy == POLICY_LEVEL_TWO
                || this.routingPolicy == POLICY_NONE
                || (this.routingPolicy == POLICY_LEVEL_FIVE && !this.leafCompaction)
                || this.routingPolicy == POLICY_LEVEL_FOUR;
    }

    /**
     * For a tree-mode graph that is compactable and not cyclic, the complex pass is used even with
     * default settings.
     */
    private boolean requiresTreeLabelling(GraphLayoutBase graph) {
        return this.isTreeMode() && CompactionGraph.hasCompactionData(graph) && !CompactionGraph.isCyclic(graph);
    }

    /**
     * A fresh runner is configured on every call, so setter changes apply to the next layout.
     */
    private void runTreeLayout(GraphLayoutBase graph) {
        TreeLayoutRunner runner = new TreeLayoutRunner();
        runner.setChildComparator(this.getChildComparator());
        runner.setBranchThreshold(this.getBranchThreshold());
        runner.setSiblingDistance(this.getSiblingDistance());
        runner.setLevelDistance(this.getLevelDistance());
        runner.setPlacerType(this.getPlacerType());
        runner.doLayout(graph);
    }

    // Assigns a placer, a child comparator and a port placer to every node according to the
    // routing policy and runs the label aware tree layout with these assignments.
    private void runComplexLayout(GraphLayoutBase graph) {
        // The three maps are registered under the TreeLayouter2 keys before layoutTree runs. At
        // the end they are disposed and the keys removed, leaving the graph without them.
        boolean enabled = Flags.enabled;
        NodeMap placerMap = graph.newNodeMap();
        graph.setDataMap(TreeLayouter2.NODE_PLACER_KEY, placerMap);
        NodeMap comparatorMap = graph.newNodeMap();
        graph.setDataMap(TreeLayouter2.CHILD_COMPARATOR_KEY, comparatorMap);
        NodeMap portAssignmentMap = graph.newNodeMap();
        graph.setDataMap(TreeLayouter2.PORT_ASSIGNMENT_KEY, portAssignmentMap);
        // TreeNodeLayouter is given the compaction mode for both of its arguments.
        TreeNodeLayouter nodeLayouter = new TreeNodeLayouter(this.compactionMode, this.compactionMode);
        nodeLayouter.setSiblingSpacing(this.siblingDistance);
        nodeLayouter.setLevelSpacing(this.levelDistance);
        nodeLayouter.setBranchThreshold(this.branchThreshold);
        nodeLayouter.setSpacingRatio(this.spacingRatio);
        nodeLayouter.setRatioFactor(this.ratioFactor);
        // Label aware routing is turned on if either label option is set.
        nodeLayouter.setLabelAwareRouting(this.labelAwareRouting || this.labelOverlapRemoval);
        TreeLayout levelLayout = new TreeLayout();
        levelLayout.setOrientation(TreeLayout.ORIENTATION_BOTTOM);
        levelLayout.setAnchor(TreeLayout.ANCHOR_PARENT_CENTER);
        levelLayout.setVerticalGap(this.siblingDistance);
        levelLayout.setHorizontalGap(this.levelDistance);
        levelLayout.setConnectorStyle(this.resolveLevelStyle());
        // levelOneLayout and levelTwoLayout differ only in orientation (1 versus 3). Both use the
        // sibling distance for both gaps.
        TreeLayout levelOneLayout = new TreeLayout(TreeLayout.ORIENTATION_BOTTOM, TreeLayout.ANCHOR_FAR, TreeLayout.STYLE_SQUARE, 20.0D, 80.0D);
        levelOneLayout.setOrientation(TreeLayout.ORIENTATION_LEFT);
        levelOneLayout.setAnchor(TreeLayout.ANCHOR_PARENT_SPAN);
        levelOneLayout.setConnectorStyle(TreeLayout.STYLE_ROUNDED);
        levelOneLayout.setVerticalGap(this.siblingDistance);
        levelOneLayout.setHorizontalGap(this.siblingDistance);
        TreeLayout levelTwoLayout = new TreeLayout(TreeLayout.ORIENTATION_BOTTOM, TreeLayout.ANCHOR_FAR, TreeLayout.STYLE_SQUARE, 20.0D, 80.0D);
        levelTwoLayout.setOrientation(TreeLayout.ORIENTATION_RIGHT);
        levelTwoLayout.setAnchor(TreeLayout.ANCHOR_PARENT_SPAN);
        levelTwoLayout.setConnectorStyle(TreeLayout.STYLE_ROUNDED);
        levelTwoLayout.setVerticalGap(this.siblingDistance);
        levelTwoLayout.setHorizontalGap(this.siblingDistance);
        TopDownTreeLayouter topDownLayouter = new TopDownTreeLayouter();
        topDownLayouter.setAlternating(false);
        // Node spacing is half the sibling distance; the default of 40 gives 20.
        topDownLayouter.setNodeSpacing(this.siblingDistance / 2.0D);
        topDownLayouter.setGapSpacing(this.siblingDistance);
        // This layouter is configured like nodeLayouter but also compacts leaves; only
        // POLICY_LEVEL_FOUR assigns it.
        TreeNodeLayouter compactLeafLayouter = new TreeNodeLayouter(this.compactionMode, this.compactionMode);
        compactLeafLayouter.setSiblingSpacing(this.siblingDistance);
        compactLeafLayouter.setLevelSpacing(this.levelDistance);
        compactLeafLayouter.setBranchThreshold(this.branchThreshold);
        compactLeafLayouter.setSpacingRatio(this.spacingRatio);
        compactLeafLayouter.setRatioFactor(this.ratioFactor);
        compactLeafLayouter.setLabelAwareRouting(this.labelAwareRouting || this.labelOverlapRemoval);
        compactLeafLayouter.setCompactLeaves(true);
        // Placer type 1 gives a VerticalPlacer and 2 a HorizontalPlacer. Any other value leaves
        // null, which is then stored for every node.
        PlacerBase portPlacer = null;
        int type = this.placerType;
        switch(type) {
        case 1:
            portPlacer = new VerticalPlacer();
            break;
        case 2:
            portPlacer = new HorizontalPlacer();
            break;
        default:
            if (enabled) {
                break;
            }
        }

        // When Flags.enabled is false, the default placer is nodeLayouter if leaf compaction is on
        // and levelLayout otherwise. When it is true, nodeLayouter is always chosen.
        Object defaultPlacer;
        selection: {
            if (this.isLeafCompaction()) {
                defaultPlacer = nodeLayouter;
                if (!enabled) {
                    break selection;
                }
            }

            defaultPlacer = levelLayout;
            if (enabled) {
                defaultPlacer = nodeLayouter;
            }
        }

        EdgeList rootEdges = TreeUtil.directTree(graph);
        HashMap childCounts = new HashMap();

        NodeCursor nodes = graph.nodes();
        while (nodes.valid()) {
            Node node = nodes.node();
            assignment: {
                // POLICY_LEVEL_FIVE gives every node the default placer and the configured
                // comparator.
                if (this.getRoutingPolicy() == POLICY_LEVEL_FIVE) {
                    placerMap.set(node, defaultPlacer);
                    comparatorMap.set(node, this.childComparator);
                    if (!enabled) {
                        break assignment;
                    }
                }

                // countChildren returns -1 when any child has children. So only nodes with at
                // least two children, all of them leaves, get a special placer here. Example:
                // three leaf children give 3, and a special placer is assigned; one child, or a
                // child with its own children, falls through to the default placer.
                if (this.getRoutingPolicy() == POLICY_LEVEL_ONE || this.getRoutingPolicy() == POLICY_LEVEL_TWO || this.getRoutingPolicy() == POLICY_LEVEL_THREE || this.getRoutingPolicy() == POLICY_NONE) {
                    if (this.countChildren(node) > 1) {
                        placement: {
                            if (this.getRoutingPolicy() == POLICY_LEVEL_ONE) {
                                placerMap.set(node, levelOneLayout);
                                if (!enabled) {
                                    break placement;
                                }
                            }

                            if (this.getRoutingPolicy() == POLICY_LEVEL_TWO) {
                                placerMap.set(node, levelTwoLayout);
                                if (!enabled) {
                                    break placement;
                                }
                            }

                            // Under POLICY_LEVEL_THREE, a node with more than two leaf children
                            // gets topDownLayouter; two leaf children get levelTwoLayout.
                            if (this.getRoutingPolicy() == POLICY_LEVEL_THREE) {
                                if (this.countChildren(node) > 2) {
                                    placerMap.set(node, topDownLayouter);
                                    if (!enabled) {
                                        break placement;
                                    }
                                }

                                placerMap.set(node, levelTwoLayout);
                                if (!enabled) {
                                    break placement;
                                }
                            }

                            if (this.getRoutingPolicy() == POLICY_NONE) {
                                // Under POLICY_NONE, topDownLayouter additionally requires
                                // shouldUseWideNode; otherwise levelTwoLayout is used.
                                if (this.countChildren(node) > 2 && this.shouldUseWideNode(node, childCounts)) {
                                    placerMap.set(node, topDownLayouter);
                                    if (enabled) {
                                        placerMap.set(node, levelTwoLayout);
                                    }
                                } else {
                                    placerMap.set(node, levelTwoLayout);
                                }
                            }
                        }

                        // Nodes given a special placer get no child comparator.
                        comparatorMap.set(node, null);
                        if (!enabled) {
                            break assignment;
                        }
                    }

                    placerMap.set(node, defaultPlacer);
                    comparatorMap.set(node, this.childComparator);
                    if (!enabled) {
                        break assignment;
                    }
                }

                // POLICY_LEVEL_FOUR gives every node the leaf-compacting layouter with the
                // configured comparator.
                if (this.getRoutingPolicy() == POLICY_LEVEL_FOUR) {
                    placerMap.set(node, compactLeafLayouter);
                    comparatorMap.set(node, this.childComparator);
                    if (enabled) {
                        placerMap.set(node, defaultPlacer);
                        comparatorMap.set(node, this.childComparator);
                    }
                } else {
                    placerMap.set(node, defaultPlacer);
                    comparatorMap.set(node, this.childComparator);
                }
            }

            // The port placer is stored for every node, whatever the policy, and may be null.
            portAssignmentMap.set(node, portPlacer);
            nodes.next();
            if (enabled) {
                break;
            }
        }

        EdgeCursor rootEdgeCursor = rootEdges.cursor();

        while(rootEdgeCursor.valid()) {
            graph.reverseEdge(rootEdgeCursor.current());
            rootEdgeCursor.next();
            if (enabled) {
                break;
            }
        }

        // Edge labelling follows labelAwareRouting, node labelling follows labelOverlapRemoval,
        // and edge compaction follows tree mode.
        LabelAwareTreeLayout labelAwareLayout = new LabelAwareTreeLayout();
        labelAwareLayout.setEdgeLabeling(this.labelAwareRouting);
        labelAwareLayout.setNodeLabeling(this.labelOverlapRemoval);
        labelAwareLayout.setCompactEdges(this.isTreeMode());
        labelAwareLayout.setLabelLayouter(this.getLabelLayouter());
        labelAwareLayout.doLayoutCore(graph);
        graph.disposeNodeMap(placerMap);
        graph.disposeNodeMap(comparatorMap);
        graph.disposeNodeMap(portAssignmentMap);
        graph.removeDataProvider(TreeLayouter2.NODE_PLACER_KEY);
        graph.removeDataProvider(TreeLayouter2.CHILD_COMPARATOR_KEY);
        graph.removeDataProvider(TreeLayouter2.PORT_ASSIGNMENT_KEY);
    }

    // Compares the node's out degree with half of the largest child count among its siblings;
    // the given map serves as a cache for these counts.
    private boolean shouldUseWideNode(Node node, Map childCounts) {
        boolean enabled = Flags.enabled;
        // A node with degree above 1 never uses the wide placer, and an isolated node always does.
        // Only a node with exactly one edge is compared with its parent's other children.
        if (node.degree() > 1) {
            return false;
        } else if (node.degree() == 0) {
            return true;
        } else {
            Node parent = node.parentEdge().source();
            int maxCount = 0;
            int value;
            int threshold;
            computed: {
                cached: {
                    if (childCounts.containsKey(parent)) {
                        maxCount = (Integer)childCounts.get(parent);
                        if (!enabled) {
                            break cached;
                        }
                    }

                    NodeCursor siblings = parent.childNodes();
                    while (siblings.valid()) {
                        Node sibling = siblings.node();
                        // A sibling that has children of its own yields -1 and never raises
                        // maxCount. When a leaf-only sibling does raise it, maxCount takes that
                        // sibling's out degree.
                        value = this.countChildren(sibling);
                        threshold = maxCount;
                        if (enabled) {
                            break computed;
                        }

                        if (value > threshold) {
                            maxCount = sibling.outDegree();
                        }

                        siblings.next();
                        if (enabled) {
                            break;
                        }
                    }

                    childCounts.put(node, new Integer(maxCount));
                }

                value = node.outDegree();
                // Integer division: a sibling maximum of 7 gives a threshold of 3, so an out
                // degree of 4 passes and 3 does not.
                threshold = maxCount / 2;
            }

            return value > threshold;
        }
    }

    // Returns the number of children, or -1 if any child has children of its own.
    private int countChildren(Node node) {
        boolean enabled = Flags.enabled;
        // A leaf returns 0. Example: leaf children A, B, C give 3; if B had a child, the result is
        // -1 as soon as B is reached.
        int count = 0;

        NodeCursor children;
        for(children = node.childNodes(); children.valid(); children.next()) {
            ++count;
            if (enabled) {
                return children.node().outDegree();
            }

            if (children.node().outDegree() > 0) {
                count = -1;
                break;
            }

            if (enabled) {
                break;
            }
        }

        return count;
    }

    /**
     * Sets the comparator used to order the children of a node.
     * The default is an <code>EdgeComparator</code>.
     * 
     * @param value the comparator to be used
     * @see #getChildComparator()
     * @see EdgeComparator
     */
    public void setChildComparator(Comparator value) {
        this.childComparator = value;
    }

    /**
     * Retrieves the comparator used to order the children of a node.
     * 
     * @return <code>Comparator</code> the comparator to be used or <code>null</code>
     * @see #setChildComparator(Comparator)
     * @see EdgeComparator
     */
    public Comparator getChildComparator() {
        return this.childComparator;
    }

    /**
     * Determines the type of port placer used for the outgoing edges of a node.
     * With 1 all outgoing edges are attached at the center of the node's lower side, with 2 they are
     * distributed evenly along that side. Any other value means that no port placer is used.
     * The default is 0.
     * 
     * @param type the port placer type
     */
    public void setPlacerType(int type) {
        this.placerType = type;
    }

    /**
     * Retrieves the type of port placer used for the outgoing edges of a node.
     * 1 and 2 denote port placers, any other value means that none is used.
     * The default is 0.
     * 
     * @return the port placer type
     */
    public int getPlacerType() {
        return this.placerType;
    }

    /**
     * Sets the branch threshold passed on to the node layouters. The default is 0.
     * 
     * @param value the branch threshold
     */
    public void setBranchThreshold(int value) {
        this.branchThreshold = value;
    }

    /**
     * Retrieves the branch threshold passed on to the node layouters. The default is 0.
     * 
     * @return the branch threshold
     */
    public int getBranchThreshold() {
        return this.branchThreshold;
    }

    /**
     * Sets the distance between the levels of the tree.
     * The default is 20. 
     * 
     * @param maxDistance the desired distance between levels
     * 
     * @see #getLevelDistance()
     * @see #setSiblingDistance(double)
     */
    public void setLevelDistance(double maxDistance) {
        this.levelDistance = maxDistance;
    }

    /**
     * Retrieves the distance between the levels of the tree.
     * The default is 20.
     * @return the desired distance between levels
     * 
     * @see #setLevelDistance(double)
     * @see #getSiblingDistance()
     */
    public double getLevelDistance() {
        return this.levelDistance;
    }

    /**
     * Sets the distance between sibling nodes.
     * The default is 40. 
     * 
     * @param value the desired distance between sibling nodes
     * 
     * @see #getSiblingDistance()
     * @see #setLevelDistance(double)
     */
    public void setSiblingDistance(double value) {
        this.siblingDistance = value;
    }

    /**
     * Retrieves the distance between sibling nodes.
     * The default is 40.
     * 
     * @return the desired distance between sibling nodes
     * 
     * @see #setSiblingDistance(double)
     * @see #getLevelDistance()
     */
    public double getSiblingDistance() {
        return this.siblingDistance;
    }

    /**
     * Specifies whether node labels are placed by the registered label layouter.
     * 
     * @param newValue <code>true</code> to place node labels; <code>false</code> otherwise
     * @throws IllegalStateException if the label layouter is no <code>LabelLayoutDecorator</code>
     * 
     * @see #isLabelOverlapRemoval()
     * @see #setLabelAwareRouting(boolean)
     */
    public void setLabelOverlapRemoval(boolean newValue) {
        // The new value is stored before updateLabelMode runs, so it stays set even if that call
        // throws.
        this.labelOverlapRemoval = newValue;
        this.updateLabelMode();
    }

    /**
     * Determines whether node labels are placed by the registered label layouter.
     * The default is <code>false</code>.
     * 
     * @return <code>true</code> if node labels are placed; <code>false</code> otherwise
     * 
     * @see #setLabelOverlapRemoval(boolean)
     * @see #isLabelAwareRouting()
     */
    public boolean isLabelOverlapRemoval() {
        return this.labelOverlapRemoval;
    }

    /**
     * Specifies whether edge labels are taken into account during the layout.
     * 
     * @param newValue <code>true</code> to take edge labels into account; <code>false</code> otherwise
     * @throws IllegalStateException if the label layouter is no <code>LabelLayoutDecorator</code>
     * 
     * @see #isLabelAwareRouting()
     * @see #setLabelOverlapRemoval(boolean)
     */
    public void setLabelAwareRouting(boolean newValue) {
        this.labelAwareRouting = newValue;
        this.updateLabelMode();
    }

    /**
     * Indicates whether edge labels are taken into account during the layout. The default is <code>false</code>.
     * 
     * @return <code>true</code> if edge labels are taken into account; <code>false</code> otherwise
     * 
     * @see #setLabelAwareRouting(boolean)
     * @see #isLabelOverlapRemoval()
     */
    public boolean isLabelAwareRouting() {
        return this.labelAwareRouting;
    }

    /**
     * With either label option on, addLayouter is called with a new LabelLayoutDecorator. The
     * label layouter is then configured, or IllegalStateException is thrown if it is not a
     * LabelLayoutDecorator. With both options off, labels are disabled.
     */
    private void updateLabelMode() {
        boolean enabled = Flags.enabled;
        if (this.labelAwareRouting || this.labelOverlapRemoval) {
            this.setLabelLayouter(new LabelLayoutDecorator());
            LabelLayouter labelLayouter = this.getLabelLayouter();
            if (labelLayouter instanceof LabelLayoutDecorator) {
                ((LabelLayoutDecorator)labelLayouter).setEdgeLabelPlacing(this.labelAwareRouting);
                ((LabelLayoutDecorator)labelLayouter).setEdgeLabelUpdate(this.labelAwareRouting);
                ((LabelLayoutDecorator)labelLayouter).setNodeLabelPlacing(this.labelOverlapRemoval);
                if (!enabled) {
                    this.setLabelLayouterEnabled(true);
                    if (enabled) {
                        this.setLabelLayouterEnabled(false);
                        return;
                    }
                    return;
                }
            }

            throw new IllegalStateException("No LabelLayoutTranslator registered");
        }

        this.setLabelLayouterEnabled(false);
    }

    /**
     * Retrieves the spacing ratio passed on to the node layouters.
     * The default is 0.3.
     * 
     * @return the spacing ratio
     * 
     * @see #setSpacingRatio(double)
     */
    public double getSpacingRatio() {
        return this.spacingRatio;
    }

    /**
     * Sets the spacing ratio passed on to the node layouters.
     * The default is 0.3.
     * 
     * @param value the spacing ratio
     * 
     * @see #getSpacingRatio()
     */
    public void setSpacingRatio(double value) {
        this.spacingRatio = value;
    }

    /**
     * Retrieves the ratio factor passed on to the node layouters.
     * The default is 0.5.
     * @return the ratio factor
     * 
     * @see #setRatioFactor(double)
     */
    public double getRatioFactor() {
        return this.ratioFactor;
    }

    /**
     * Sets the ratio factor passed on to the node layouters.
     * The default is 0.5.
     * 
     * @param value the ratio factor
     * 
     * @see #getRatioFactor()
     */
    public void setRatioFactor(double value) {
        this.ratioFactor = value;
    }

    public void setCompactionMode(Flags.LayoutOption mode) {
        this.compactionMode = mode;
    }

    public Flags.LayoutOption getCompactionMode() {
        return this.compactionMode;
    }

    /**
     * Static accessor used by LabelAwareTreeLayout to read the owner's edge label setting.
     */
    static boolean labelRoutingEnabled(TreeLayouter layouter) {
        return layouter.labelAwareRouting;
    }

    private static class HorizontalPlacer extends PlacerBase {
        private HorizontalPlacer() {
        }

        /**
         * The parent edge ends at the centre of the upper side; a root has no parent edge and is
         * left unchanged.
         */
        protected void positionLabel(Node node, GraphLayoutBase graph, NodeBox box) {
            Edge parentEdge = node.parentEdge();
            if (parentEdge != null) {
                graph.setTargetPortOffset(parentEdge, new Point(0.0D, -box.getHeight() / 2.0D));
            }

        }

        /**
         * Example: width 90 with three children gives a step of 22.5 and x offsets of -22.5, 0 and
         * 22.5 on the lower side. With no children, nothing is set.
         */
        protected void alignChildren(Node node, GraphLayoutBase graph, NodeBox box) {
            boolean enabled = Flags.enabled;
            int childCount = node.outDegree();
            double step = box.getWidth() / (double)(childCount + 1);
            int index = 0;

            EdgeCursor edges;
            for(edges = node.outEdges(); edges.valid(); edges.next()) {
                graph.setSourcePortOffset(edges.current(), new Point(-box.getWidth() / 2.0D + (double)(index + 1) * step, box.getHeight() / 2.0D));
                ++index;
                if (enabled) {
                    break;
                }
            }

        }
    }

    private static class VerticalPlacer extends PlacerBase {
        private VerticalPlacer() {
        }

        /**
         * All outgoing edges start at the centre of the lower side.
         */
        protected void alignChildren(Node node, GraphLayoutBase graph, NodeBox box) {
            boolean enabled = Flags.enabled;
            EdgeCursor edges = node.outEdges();

            while(edges.valid()) {
                graph.setSourcePortOffset(edges.current(), new Point(0.0D, box.getHeight() / 2.0D));
                edges.next();
                if (enabled) {
                    break;
                }
            }

        }

        protected void positionLabel(Node node, GraphLayoutBase graph, NodeBox box) {
            Edge parentEdge = node.parentEdge();
            if (parentEdge != null) {
                graph.setTargetPortOffset(parentEdge, new Point(0.0D, -box.getHeight() / 2.0D));
            }

        }
    }

    private abstract static class PlacerBase implements NodeArranger {
        private PlacerBase() {
        }

        /**
         * Reads this node's placer from the map registered under NODE_PLACER_KEY, so it depends on
         * runComplexLayout having set that map up. A placer that is not a Flags instance uses the
         * DEFAULT shape. The label position is set before the children are aligned.
         */
        public void decorateNode(GraphLayoutBase graph, Node node) {
            TreeLayoutPhase phase = (TreeLayoutPhase)graph.getDataMap(TreeLayouter2.NODE_PLACER_KEY).get(node);
            Flags.LayoutOption option = Flags.LayoutOption.DEFAULT;
            if (phase instanceof Flags) {
                option = ((Flags)phase).getCompactionMode();
            }

            NodeBox box = new NodeBox(option, graph.nodeBox(node));
            this.positionLabel(node, graph, box);
            this.alignChildren(node, graph, box);
        }

        protected abstract void positionLabel(Node node, GraphLayoutBase graph, NodeBox box);

        protected abstract void alignChildren(Node node, GraphLayoutBase graph, NodeBox box);
    }

    private class LabelAwareTreeLayout extends TreeLayouter2 {
        private double gapFactor;
        private final TreeLayouter owner;

        /**
         * gapFactor is passed to TreeLabelDecorator for every labelled subtree.
         */
        private LabelAwareTreeLayout() {
            this.owner = TreeLayouter.this;
            this.gapFactor = 2.0D;
        }

        /**
         * When label-aware routing is on, the shape of each subtree is extended by its edge
         * labels.
         */
        protected SubtreeShape createShapeForNode(Node node) {
            SubtreeShape shape = super.createShapeForNode(node);
            if (TreeLayouter.labelRoutingEnabled(this.owner)) {
                (new TreeLabelDecorator(node, this.graph)).placeEdgeLabels(shape, (byte)0, this.gapFactor);
            }

            return shape;
        }

        protected SubtreeShape createShape(Node node) {
            // Edge labelling is switched off while the superclass builds the shape and set back to
            // true afterwards. That matches the value runComplexLayout sets when labelAwareRouting
            // is on.
            if (TreeLayouter.labelRoutingEnabled(this.owner)) {
                super.setEdgeLabeling(false);
                SubtreeShape shape = super.createShape(node);
                super.setEdgeLabeling(true);
                return shape;
            } else {
                return super.createShape(node);
            }
        }
    }
}
