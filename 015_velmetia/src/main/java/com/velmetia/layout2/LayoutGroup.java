/*
 * Keeps a tree of nested groups for a layered layout, where each group owns member nodes and
 * subgroups and spans the layers from minLevel to maxLevel. Work runs recursively down the tree.
 * updateBounds widens each group's layer range from its children. placeChain then builds the
 * per-layer lists that getLevel reads, so the range must be final before those lists exist. The
 * level passes sort and number each layer's entries and check that neighbouring groups keep a
 * consistent order, while insertChainNodes, removeChainNodes and routeEdges add, strip and route
 * the nodes that bracket subgroups. Most loops stop early when HierarchicLayouter.mode is nonzero.
 */
package com.velmetia.layout2;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.NodeBox;
import com.velmetia.labels.OrthogonalRouter;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.geometry.Metrics;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.labels.LayoutKeys;
import com.velmetia.obf.util.ArrayWrappers;
import com.velmetia.obf.util.ComparisonUtil;
import com.velmetia.obf.partition.CycleChecks;
import com.velmetia.obf.partition.GroupChecks;

import java.awt.geom.Rectangle2D;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Each instance is one tree node whose members are Node objects or child LayoutGroup objects, and
 * whose per-layer lists mix both kinds.
 */
class LayoutGroup {

    LayoutGroup parent;
    
    /** Representative node. */
    Node representative;
    
    /** Members of this group. */
    private EdgeList2 members;
    
    /** Layer where the first member is. */
    AbstractEdge minLevel;
    
    /** Layer where the last member is. */
    AbstractEdge maxLevel;
    
    /**
     * Earliest marker layer reached through this group's subtree; routeEdges compares it by
     * identity with the edge being routed in the forward direction, and updateBounds lowers it
     * from children.
     */
    public AbstractEdge firstLevelMarker;
    
    /**
     * Latest marker layer reached through this group's subtree; used like firstLevelMarker for the
     * backward direction.
     */
    public AbstractEdge lastLevelMarker;
    
    /**
     * Summed priority weight of the counted nodes that computePriority marks as forward; feeds the
     * second fallback for priority.
     */
    float forwardWeight;
    
    /**
     * Summed weight of the nodes counted in reversedCount; the first choice for priority when
     * reversedCount is positive.
     */
    float forwardWeightSum;
    
    /**
     * Number of counted nodes that are forward in the current sweep, including those in nested
     * groups.
     */
    int forwardCount;
    
    /**
     * Forward nodes absent from the fixed map. orderLevel treats any group with a positive count
     * as already sorted.
     */
    int reversedCount;
    
    /**
     * Weight of every counted node, the last non-zero fallback for priority.
     */
    float totalWeight;
    
    /**
     * Weight of nodes absent from the fixed map, used when there are no reversed or forward nodes.
     */
    float fixedWeight;
    
    /**
     * Count matching totalWeight; also sums the counts of nested groups.
     */
    int totalCount;
    
    /**
     * Count matching fixedWeight.
     */
    int fixedCount;
    
    /**
     * One list per layer, where slot 0 holds layer minLevel; e.g. minLevel 3 and maxLevel 5 give
     * three slots, and layer 4 sits at slot 1.
     */
    WeightedNode[] levels;
    
    /** Average priority of the members in the current level. */
    private float priority;
    
    /**
     * Position among the group entries of the parent's current layer, counting groups only. It is
     * -1 when assignOrder finds that the layer lies outside this group's range, and compareOrder
     * then ignores it.
     */
    int orderIndex;
    
    ListCell chainStart;
    
    /** Bitset of all groups depending on this one. */
    BitSet dependencyBits;
    
    /**
     * Number of this group in its parent's dependency graph, assigned in first-encounter order; it
     * is the bit position checked in the parent's other children's dependencyBits.
     */
    int index;
    
    int depth;
    
    /**
     * Set during orderLevel once this group has been placed, so later comparisons can rely on its
     * position.
     */
    boolean sorted;
    
    Rectangle2D bounds;
    
    double posX;
    
    double posY;
    
    /**
     * Copy of the representative's box taken at construction; stays null when there is no
     * representative.
     */
    public Rectangle2 layoutBounds;
    
    /**
     * Source of the node types, graph, metrics and spacing that routeEdges reads.
     */
    LayeredLayout context;
    
    /**
     * Per-call scratch map for balanceLevel. It holds each moved node's average neighbour
     * position, stored as is for nodes sent left and negated for nodes sent right, and the sort
     * comparator reads it.
     */
    HashMap nodeSlack = new HashMap();
    
    /**
     * Mirror of members used only to reject duplicates in constant time; every add or removal must
     * update both.
     */
    HashSet memberSet;
    
    /**
     * Side code passed to snap.connect when linking a group to a subgroup.
     */
    private static final int SOURCE_SIDE = 2;

    
    /**
     * Side code passed to snap.connect when linking a group to an edge.
     */
    private static final int TARGET_SIDE = 1;
    
    /**
     * Offset given to the segments that routeEdges adds in the backward direction, increased by
     * the representative's label width when a size is stored.
     */
    double baseOffset;
    
    double endOffset;
    
    /**
     * A null representative is allowed; the group then has no layoutBounds and updateSize leaves
     * it unsized.
     */
    LayoutGroup(LayeredLayout context, Node representative) {
        this.context = context;
        if (representative != null) {
            this.representative = representative;
            // The representative's graph must be a GraphLayoutBase, or the cast fails.
            NodeBox box = ((GraphLayoutBase)representative.getGraph()).nodeBox(representative);
            layoutBounds = new Rectangle2(box.getX(),box.getY(),box.getWidth(),box.getHeight());
        }
        members = new EdgeList2();
        memberSet = new HashSet();
    }
    
    /**
     * Adding a member twice has no effect, so members keeps the order of first insertion.
     */
    void addMember(Object member) {
        if (!memberSet.contains(member)) {
            members.add(member);
            memberSet.add(member);
        }
    }
    
    /**
     * Moves each type 15 node with edges out of the given layer and back in beside the first or
     * last entry, depending on which end is closer to the average position of its neighbours.
     * Subgroups are handled recursively. Nothing happens when the layer lies outside this group's
     * range. The first and last entries of the layer must be nodes, because their positions are
     * the reference ends.
     */
    public void balanceLevel(Accumulator accu, int level, LayoutOptions provider) {
        if (minLevel == null || maxLevel == null) return;
        if (minLevel.getIndex() > level || maxLevel.getIndex() < level) return;
        boolean balanced = false;
        WeightedNode layer = getLevel(level);
        NodeList left = null;
        NodeList right = null;
        Node first = (Node)layer.first();
        int leftLevel = provider.getInfo(first).getPosition();
        Node last = (Node)layer.last();
        int rightLevel = provider.getInfo(last).getPosition();

        ListCell item = layer.firstCell();
        while (item != null) {
            // check if child is a node or a group
            boolean isNode = item.getData() instanceof Node;
            // Left and right lists are created lazily on the first qualifying node; the balanced
            // flag records that, so the reinsertion step runs only if they exist.
            if (HierarchicLayouter.mode == 0 && isNode) {
                Node node = (Node)item.getData();
                Layer layerInfo = provider.getInfo(node);
                if (layerInfo.type() == 15) {
                    if (!balanced) {
                        nodeSlack.clear();
                        left = new NodeList();
                        right = new NodeList();
                    }
                    balanced = true;
                    if (layerInfo.edgeCount() > 0) {
                        double l = 0;
                        ListCell prev = layerInfo.edges();
                        while (prev != null) {
                            Edge edge = (Edge)prev.getData();
                            Node otherNode = edge.otherEnd(node);
                            Layer layer2 = provider.getInfo(otherNode);
                            l += layer2.getPosition();
                            prev = prev.getNext();
                        }
                        // Worked case: neighbours at positions 2 and 6 give l = 4. With the first
                        // entry at 0 and the last at 10, 4 is less than 6, so the node goes left
                        // with slack 4.
                        l /= layerInfo.edgeCount();
                        if (Math.abs(l - leftLevel) < Math.abs(rightLevel - l)) {
                            left.add(node);
                            nodeSlack.put(node, new Double(l));
                        } else {
                            right.add(node);
                            nodeSlack.put(node, new Double(-l));
                        }
                        // remove from level
                        layer.remove(item);
                        if (HierarchicLayouter.mode != 0) {
                            LayoutGroup group = (LayoutGroup)item.getData();
                            group.balanceLevel(accu, level, provider);
                        }
                    }
                }
            } else {
                // recurse into group
                LayoutGroup group = (LayoutGroup)item.getData();
                group.balanceLevel(accu, level, provider);
            }

            item = item.getNext();
        }
        
        // reinsert the removed nodes next to the first and the last cell of the level
        if (balanced) {
            // Both sides are sorted by a comparator built from nodeSlack. Left nodes are placed
            // after the first cell and right nodes before the last cell, so the layer's end
            // entries stay at the ends.
            Comparator cmp = ComparisonUtil.angleComparator(ArrayWrappers.wrap(nodeSlack));
            left.sort(cmp);
            right.sort(cmp);
            while (!left.isEmpty()) {
                layer.insertAfter(left.removeFirst(), layer.firstCell());
                if (HierarchicLayouter.mode != 0) return;
            }
            while (!right.isEmpty()) {
                layer.insertBefore(right.removeFirst(), layer.lastCell());
                if (HierarchicLayouter.mode != 0) return;
            }
        }
    }
    
    /**
     * Sets the layer's weight to the tallest box among its nodes and subgroups. Subgroups are
     * processed first, so nested weights are ready before the parent takes the maximum.
     */
    void propagateSpacing(AbstractEdge edge, GraphLayoutBase graph) {
        int level = edge.getIndex();
        WeightedNode layer = getLevel(level);
        // The weight is reset because it is computed with Math.max; e.g. node heights 20 and 30
        // with a subgroup weight of 45 give 45.
        layer.weight = 0;
        ListCell item = layer.firstCell();
        while (item != null) {
            if (HierarchicLayouter.mode == 0 && item.getData() instanceof Node) {
                NodeBox box = graph.nodeBox(item.getData());
                layer.weight = Math.max(layer.weight, box.getHeight());
            } else {
                LayoutGroup group = (LayoutGroup)item.getData();
                group.propagateSpacing(edge, graph);
                // Both end entries of the subgroup's layer get its full weight as their height, so
                // they span the subgroup's tallest content.
                WeightedNode groupLayer = group.getLevel(level);
                NodeBox box1 = graph.nodeBox(groupLayer.first());
                box1.setSize(box1.getWidth(), groupLayer.weight);
                NodeBox box2 = graph.nodeBox(groupLayer.last());
                box2.setSize(box2.getWidth(), groupLayer.weight);
                layer.weight = Math.max(layer.weight, groupLayer.weight);
            }
            item = item.getNext();
            if (HierarchicLayouter.mode != 0) return;
        }
        
    }
    
    /**
     * Numbers the group entries of a layer 0, 1, 2 and so on in list order, skipping plain nodes,
     * and recurses so every nested group also gets a number for that layer.
     */
    void assignOrder(int level) {
        if (minLevel.getIndex() > level || maxLevel.getIndex() < level) {
            orderIndex = -1;
            return;
        }
        EdgeList2 layer = getLevel(level);
        int index = 0;
        ListCell item = layer.firstCell();
        while (item != null) {
            if (item.getData() instanceof LayoutGroup) {
                LayoutGroup group = (LayoutGroup)item.getData();
                group.orderIndex = index++;
                group.assignOrder(level);
            }
            item = item.getNext();
            if (HierarchicLayouter.mode != 0) return;
        }
    }

    /**
     * Checks that the subgroups keep one left-to-right order across all layers this group spans.
     * Each subgroup becomes a node in a scratch graph, with an edge from every group to the next
     * group in the same layer. A reversed pair throws at once, and longer contradictions such as A
     * before B, B before C and C before A are caught by the cycle check after the loop. The graph
     * is then discarded; only the exception has an effect.
     */
    void groupNodes() {
        Graph layerGraph = new Graph();
        NodeMap layerMap = layerGraph.nodeMap();
        if (minLevel != null && maxLevel != null) {
            int start = minLevel.getIndex();
            int finish = maxLevel.getIndex();
            HashMap groupsToNodes = new HashMap();
            for(int level = start; level <= finish; ++level) {
                EdgeList2 layer = getLevel(level);
                Node prevRegion = null;
                LayoutGroup prevGroup = null;
                if (HierarchicLayouter.mode != 0) return;
                ListCell item = layer.firstCell();
                while (item != null) {
                    boolean isGroup = item.getData() instanceof LayoutGroup;
                    if (HierarchicLayouter.mode != 0) return;
                    if (isGroup) {
                        LayoutGroup group = (LayoutGroup)item.getData();
                        Node region = (Node)groupsToNodes.get(group);
                        if (region == null) {
                            region = layerGraph.newNode();
                            groupsToNodes.put(group, region);
                            layerMap.set(region, group);
                        }
                        // Plain nodes between two groups are skipped, so only consecutive group
                        // entries form an edge.
                        if (prevRegion != null && prevRegion.edgeTo(region) == null) {
                            if (region.edgeTo(prevRegion) != null) {
                                throw new IllegalStateException("grouping inconsistent "+prevGroup+" <-- "+group);
                            }
                            layerGraph.addEdge(prevRegion, region);
                        }
                        prevRegion = region;
                        prevGroup = group;
                    }
                    item = item.getNext();
                }
            }
            
            // check for cycles
            if (CycleChecks.hasCycle(layerGraph)) throw new IllegalStateException("grouping inconsistent");
        }
    }
    
    /**
     * Writes the layer's nodes in depth-first order into successive cells starting at returnList,
     * and returns the first unwritten cell. For [n1, G[n2, n3], n4] it writes n1, n2, n3, n4. The
     * list must have at least that many cells left.
     */
    ListCell placeChainList(int level, ListCell returnList) {
        EdgeList2 layer = getLevel(level);
        ListCell item = layer.firstCell();
        while (item != null) {
            Object data = item.getData();
            if (data instanceof LayoutGroup) {
                LayoutGroup group = (LayoutGroup)data;
                returnList = group.placeChainList(level, returnList);
            } else {
                Node node = (Node)data;
                returnList.setData(data);
                returnList = returnList.getNext();
            }
            if (HierarchicLayouter.mode != 0) return returnList;
            item = item.getNext();
        }
        return returnList;
    }
    
    /**
     * Builds the same neighbour graph as groupNodes, numbers each subgroup with index, and gives
     * each subgroup a BitSet with the index set for the target of every edge listed for its node.
     * Only adjacent pairs get bits, so the relation is not transitive. Example: layers [A, B] and
     * [B, C] number A=0, B=1 and C=2, and A's bits include 1.
     */
    void computeDependencies() {
        if (minLevel == null || maxLevel == null) return;
        Graph depGraph = new Graph();
        NodeMap map = depGraph.nodeMap();
        int minLvl = minLevel.getIndex();
        int maxLvl = maxLevel.getIndex();
        int i = 0;
        HashMap groupsToNodes = new HashMap();
        for(int lvl = minLvl; lvl <= maxLvl; ++lvl) {
            EdgeList2 level = getLevel(lvl);
            Node prevNode = null;
            if (HierarchicLayouter.mode != 0) return;
            ListCell item = level.firstCell();
            while (item != null) {
                boolean isGroup = item.getData() instanceof LayoutGroup;
                if (HierarchicLayouter.mode != 0) return;
                if (isGroup) {
                    LayoutGroup group = (LayoutGroup)item.getData();
                    Node node = (Node)groupsToNodes.get(group);
                    if (node == null) {
                        node = depGraph.newNode();
                        groupsToNodes.put(group, node);
                        map.set(node, group);
                        group.index = i++;
                    }
                    if (prevNode != null && prevNode.edgeTo(node) == null) {
                        depGraph.addEdge(prevNode, node);
                    }
                    prevNode = node;
                }
                item = item.getNext();
            }
        }

        // Runs before the bits are derived, so the graph is passed to GroupChecks.check in its
        // complete form.
        GroupChecks.check(depGraph);

        NodeCursor nc = depGraph.nodeCursor();
        while (nc.valid()) {
            Node node = nc.current();
            LayoutGroup group = (LayoutGroup)map.get(node);
            // Sized by the number of groups, which covers every index assigned above.
            group.dependencyBits = new BitSet(depGraph.nodeCount());
            Edge e = node.firstEdge();
            while (e != null) {
                LayoutGroup otherGroup = (LayoutGroup)map.get(e.target());
                group.dependencyBits.set(otherGroup.index);
                e = e.nextEdge();
                if (HierarchicLayouter.mode != 0) return;
            }
            // Each subgroup builds its own graph over its own children, so index values are only
            // comparable between siblings.
            group.computeDependencies();
            nc.next();
            if (HierarchicLayouter.mode != 0) return;
        }
    }
    
    /**
     * Reorders the group entries of one layer so each one respects already placed siblings, then
     * numbers them and recurses. Groups are compared only against siblings marked sorted. Nodes
     * and unordered groups are passed over, and the first sorted sibling that orders the other way
     * ends the scan.
     */
    void orderLevel(int level, boolean forward, DataMap2 fixed) {
        EdgeList2 members = getLevel(level);
        // initialization pass
        ListCell cell = members.firstCell();
        while (cell != null) {
            boolean b = cell.getData() instanceof LayoutGroup;
            if (b) {
                LayoutGroup group = (LayoutGroup)cell.getData();
                // A group with forward nodes absent from the fixed map, as counted by the last
                // computePriority, starts out sorted and is never moved in this pass.
                group.sorted = group.reversedCount > 0;
            }
            cell = cell.getNext();
            if (HierarchicLayouter.mode != 0) return;
        }
        // sorting pass
        cell = members.firstCell();
        while (cell != null) {
            boolean b = cell.getData() instanceof LayoutGroup;
            if (HierarchicLayouter.mode != 0) return;
            if (b) {
                LayoutGroup group = (LayoutGroup)cell.getData();
                // True when the group already appeared in an earlier layer of this sweep, e.g.
                // going forward at layer 4 with minLevel 2. When both compared groups continue,
                // compareOrder uses the numbering from the previous layer.
                boolean reverseOrdered = (forward && group.minLevel.getIndex()<level) ||
                        (!forward && group.maxLevel.getIndex()>level);
                if (!group.sorted) {
                    ListCell highestFixed = null;
                    ListCell lowestFixed = null;
                    // check for already sorted cells before cell
                    ListCell prev = cell.getPrev();
                    // Scans leftwards and keeps the leftmost sorted sibling that must come after
                    // this group, so the move places this group before all such siblings.
                    while (prev != null) {
                        b = prev.getData() instanceof LayoutGroup;
                        if (HierarchicLayouter.mode != 0) return;
                        if (b) {
                            LayoutGroup g = (LayoutGroup)prev.getData();
                            boolean r = (forward && g.minLevel.getIndex()<level) ||
                                (!forward && g.maxLevel.getIndex()>level);
                            int comp = 0;
                            if (g.sorted) {
                                boolean switchPriorities = (reverseOrdered && r);
                                comp = group.compareOrder(g, switchPriorities);
                            }
                            if (comp == 0) {
                                // unordered
                                prev = prev.getPrev();
                                continue;
                            }
                            if (comp < 0) {
                                lowestFixed = prev;
                                prev = prev.getPrev();
                                continue;
                            }
                        } else {
                            prev = prev.getPrev();
                            continue;
                        }
                        break;
                    }
                    // sort input cell
                    if (lowestFixed != null) {
                        // The walk resumes at the old successor, so the entries after the moved
                        // cell are still visited exactly once.
                        ListCell c2 = cell.getNext();
                        members.remove(cell);
                        members.insertBefore(cell, lowestFixed);
                        cell = c2;
                        group.sorted = true;
                        continue;
                    }
                    // check for sorted cells after cell
                    ListCell succ = cell.getNext();
                    // The rightwards scan mirrors the leftward one and keeps the last sorted
                    // sibling that must precede this group.
                    while (succ != null) {
                        b = succ.getData() instanceof LayoutGroup;
                        if (HierarchicLayouter.mode != 0) return;
                        if (b) {
                            LayoutGroup g = (LayoutGroup)succ.getData();
                            boolean r = (forward && g.minLevel.getIndex()<level) ||
                                (!forward && g.maxLevel.getIndex()>level);
                            int comp = 0;
                            if (g.sorted) {
                                comp = group.compareOrder(g, reverseOrdered && r);
                            }
                            if (comp == 0) {
                                // unordered
                                succ = succ.getNext();
                                continue;
                            }
                            if (comp > 0) {
                                highestFixed = succ;
                                succ = succ.getNext();
                                continue;
                            }
                        } else {
                            succ = succ.getNext();
                            continue;
                        }
                        break;
                    }
                    // sort input cell
                    if (highestFixed != null) {
                        ListCell c2 = cell.getNext();
                        members.remove(cell);
                        members.insertAfter(cell, highestFixed);
                        // The moved cell lies further right and will be reached again, but it is
                        // now marked sorted and so is skipped.
                        cell = c2;
                        group.sorted = true;
                        continue;
                    }
                    
                    // no other fixed cells in sight
                    group.sorted = true;
                }
            }
            cell = cell.getNext();
            if (HierarchicLayouter.mode != 0) return;
        }
        
        // set sorted order index
        int index = 0;
        // The numbers are set only after sorting, so the comparisons above saw the previous
        // layer's orderIndex values.
        cell = members.firstCell();
        while (cell != null) {
            if (cell.getData() instanceof LayoutGroup) {
                LayoutGroup group = (LayoutGroup)cell.getData();
                group.orderIndex = index++;
                group.orderLevel(level, forward, fixed);
            }
            cell = cell.getNext();
            if (HierarchicLayouter.mode != 0) return;
        }
    }
    
    /**
     * A negative result means this group goes before g, a positive one after, and 0 means no
     * constraint. With chainPriority and both orders known, the difference of orderIndex decides,
     * e.g. 3 against 1 gives 2. Otherwise the dependency bits decide, and they must come from the
     * same parent graph.
     */
    int compareOrder(LayoutGroup g, boolean chainPriority) {
        if (chainPriority && orderIndex >= 0 && g.orderIndex >= 0) {
            return orderIndex-g.orderIndex;
        }
        if (dependencyBits != null && g.dependencyBits != null) {
            if (dependencyBits.get(g.index)) {
                return -1;
            }
            if (g.dependencyBits.get(index)) {
                return 1;
            }
        }
        return 0;
    }
    
    void updateBounds() {
        Iterator iter = members.iterator();
        while (iter.hasNext()) {
            Object next = iter.next();
            if (next instanceof LayoutGroup) {
                LayoutGroup group = (LayoutGroup)next;
                group.updateBounds();
                // Bounds only widen toward the children's extremes and never shrink. Plain nodes
                // add nothing here, so a group's own node layers must already be reflected in the
                // fields.
                if (group.minLevel != null && (minLevel == null || group.minLevel.getIndex() < minLevel.getIndex())) {
                    minLevel = group.minLevel;
                }
                if (group.firstLevelMarker != null && (firstLevelMarker == null || group.firstLevelMarker.getIndex() < firstLevelMarker.getIndex())) {
                    firstLevelMarker = group.firstLevelMarker;
                }
                if (group.maxLevel != null && (maxLevel == null || group.maxLevel.getIndex() > maxLevel.getIndex())) {
                    maxLevel = group.maxLevel;
                }
                if (group.lastLevelMarker != null && (lastLevelMarker == null || group.lastLevelMarker.getIndex() > lastLevelMarker.getIndex())) {
                    lastLevelMarker = group.lastLevelMarker;
                }
            }
            if (HierarchicLayouter.mode != 0) return;
        }
    }
    
    /**
     * Works bottom-up, so each subgroup's representative is resized before it is measured. The
     * representative is then set to the rectangle that OrthogonalRouter.nodeBounds returns for the
     * direct member nodes and the subgroup representatives.
     */
    void updateSize(GraphLayoutBase graph) {
        NodeList memberNodes = new NodeList();
        Iterator iter = members.iterator();
        while (iter.hasNext()) {
            if (HierarchicLayouter.mode != 0) return;
            Object next = iter.next();
            if (next instanceof Node) {
                memberNodes.add(next);
                continue;
            }
            LayoutGroup group = (LayoutGroup)next;
            group.updateSize(graph);
            memberNodes.add(group.representative);
        }
        if (representative != null) {
            Rectangle2D bounds = OrthogonalRouter.nodeBounds(graph, memberNodes.nodeCursor());
            graph.setNodeSize(representative, bounds.getWidth(), bounds.getHeight());
            graph.setNodeLocation(representative, bounds.getX(), bounds.getY());
        }
    }
    
    /**
     * Replaces any previous level lists with one empty list per layer from minLevel to maxLevel;
     * both level fields must be set.
     */
    private void createLevelArrays() {
        int minLvl = minLevel.getIndex();
        int maxLvl = maxLevel.getIndex();
        levels = new WeightedNode[maxLvl-minLvl+1];
        for (int lvl = minLvl; lvl <= maxLvl; ++lvl) {
            levels[lvl-minLvl] = new WeightedNode();
            if (HierarchicLayouter.mode != 0) return;
        }
    }
    
    /**
     * Same allocation as createLevelArrays, exposed to callers that need the level lists emptied
     * again.
     */
    void resetLevels() {
        int minLvl = minLevel.getIndex();
        int maxLvl = maxLevel.getIndex();
        levels = new WeightedNode[maxLvl-minLvl+1];
        for (int lvl = minLvl; lvl <= maxLvl; ++lvl) {
            levels[lvl-minLvl] = new WeightedNode();
            if (HierarchicLayouter.mode != 0) return;
        }
    }
    
    /**
     * Rebuilds the level lists from the members. A node is added at its layerIndex only if it is
     * still in a graph, the manager assigns it to this group, and the layer is within range, so
     * other nodes are dropped. A subgroup with a range is placed recursively and then listed once
     * in every layer it spans.
     */
    void placeChain(Accumulator accu, LayoutOptions provider, LayerManager manager) {
        if (minLevel == null || maxLevel == null) return;
        int minLvl = minLevel.getIndex();
        int maxLvl = maxLevel.getIndex();
        levels = new WeightedNode[maxLvl-minLvl+1];
        for (int lvl = minLvl; lvl <= maxLvl; ++lvl) {
            levels[lvl-minLvl] = new WeightedNode();
            if (HierarchicLayouter.mode != 0) return;
        }
        Iterator iter = members.iterator();
        while (iter.hasNext()) {
            Object next = iter.next();
            if (next instanceof Node) {
                Node node = (Node)next;
                // The groupOf check keeps a node that is listed in several groups from appearing
                // in more than one of them.
                if (node.getGraph() != null && manager.groupOf(node) == this) {
                    int lvl = provider.getInfo(node).layerIndex();
                    if (minLevel.getIndex() <= lvl && maxLevel.getIndex() >= lvl) {
                        EdgeList2 lvlList = getLevel(lvl);
                        lvlList.add(node);
                    }
                }
            } else {
                LayoutGroup group = (LayoutGroup)next;
                if (group.minLevel != null && group.maxLevel != null) {
                    group.placeChain(accu, provider, manager);
                    int lvlStart = group.minLevel.getIndex();
                    int lvlEnd = group.maxLevel.getIndex();
                    for (int lvl = lvlStart; lvl <= lvlEnd; ++lvl) {
                        EdgeList2 lvlList = getLevel(lvl);
                        lvlList.add(group);
                        if (HierarchicLayouter.mode != 0) return;
                    }
                }
            }
            if (HierarchicLayouter.mode != 0) return;
        }
    }
    
    /**
     * Sorts a layer by priority, recursively. Nodes use priorities[node.index()], and groups use
     * the average that computePriority has just stored for them. Equal weights compare as 0, so
     * ties keep whatever order the list sort leaves.
     */
    void layoutLevel(int level, float[] priorities, DataMap2 fixed, LayoutOptions provider, boolean forward) {
        computePriority(level, priorities, fixed, forward);
        Comparator c = new Comparator() {
            private final float[] weightsCopy = priorities;

            public int compare(Object o1, Object o2) {
                float w1 = o1 instanceof LayoutGroup ? getPriority((LayoutGroup)o1) : this.weightsCopy[((Node)o1).index()];
                float w2 = o2 instanceof LayoutGroup ? getPriority((LayoutGroup)o2) : this.weightsCopy[((Node)o2).index()];
                if (w1 < w2) return -1;
                if (w1 > w2) return 1;
                return 0;
            }
        };
        sortLevel(level, c, provider);
    }
    
    /**
     * After sorting, the last type 12 node found in this group's layer is moved to the front and
     * the last type 13 node to the back, so the bracketing nodes that insertChainNodes creates
     * enclose the group's content.
     */
    private void sortLevel(int level, Comparator c, LayoutOptions provider) {
        EdgeList2 layer = getLevel(level);
        layer.sort(c);
        // put start/end chains at beginning/ending
        ListCell start = null;
        ListCell end = null;
        ListCell cell = layer.firstCell();
        while (cell != null) {
            Object data = cell.getData();
            if (HierarchicLayouter.mode != 0) return;
            if (data instanceof LayoutGroup) {
                LayoutGroup group = (LayoutGroup)cell.getData();
                group.sortLevel(level, c, provider);
            } else {
                Layer provider2 = provider.getInfo((Node)cell.getData());
                if (provider2.type() == 12) {
                    start = cell;
                }
                if (provider2.type() == 13) {
                    end = cell;
                }
            }
            cell = cell.getNext();
        }
        if (start != null && start != layer.firstCell()) {
            layer.remove(start);
            layer.insertBefore(start, layer.firstCell());
        }
        if (end != null && end != layer.lastCell()) {
            layer.remove(end);
            layer.insertAfter(end, layer.lastCell());
        }
    }
    
    /**
     * Layer numbers are offset by minLevel; a layer outside the range indexes outside the array,
     * and levels must already have been built.
     */
    WeightedNode getLevel(int level) {
        return levels[level-minLevel.getIndex()];
    }
    
    /**
     * Computes priority for ordering in level.
     */
    private void computePriority(int level, float[] w, DataMap2 fixed, boolean forward) {
        // The counters accumulate in the loop below and include nested groups, so they must be
        // cleared for every layer.
        fixedWeight = 0;
        totalWeight = 0;
        forwardWeightSum = 0;
        forwardWeight = 0;
        fixedCount = 0;
        totalCount = 0;
        reversedCount = 0;
        forwardCount = 0;
        Iterator iter = getLevel(level).iterator();
        while (iter.hasNext()) {
            Object next = iter.next();
            if (HierarchicLayouter.mode != 0) return;
            boolean isGroup = next instanceof LayoutGroup;
            if (isGroup) {
                LayoutGroup group = (LayoutGroup)next;
                group.computePriority(level, w, fixed, forward);
                forwardWeight += group.forwardWeight;
                forwardCount += group.forwardCount;
                forwardWeightSum += group.forwardWeightSum;
                reversedCount += group.reversedCount;
                totalWeight += group.totalWeight;
                totalCount += group.totalCount;
                fixedWeight += group.fixedWeight;
                fixedCount += group.fixedCount;
            } else {
                boolean isForward = false;
                Node node = (Node)next;
                // A node is forward when it has incoming edges in a forward sweep or outgoing
                // edges in a backward sweep.
                if (forward && node.inDegree() > 0 || !forward && node.outDegree() > 0) {
                    isForward = true;
                }
                // Nodes absent from a non-null fixed map go to the fixed counters. With a null map
                // every node is counted as free.
                if (fixed != null && !fixed.contains(node)) {
                    if (isForward) {
                        ++reversedCount;
                        forwardWeightSum += w[node.index()];
                    }
                    ++fixedCount;
                    fixedWeight += w[node.index()];
                } else {
                    if (isForward) {
                        ++forwardCount;
                        forwardWeight += w[node.index()];
                    }
                    ++totalCount;
                    totalWeight += w[node.index()];
                }
            }
        }
        // Priority comes from the first non-empty class in this order: reversed, forward, fixed,
        // total. Example: free nodes weighing 2 (forward), 4 and 6 (forward) give forwardCount 2
        // and priority 8 / 2 = 4.
        if (reversedCount > 0) {
            priority = forwardWeightSum / reversedCount;
        } else if (forwardCount > 0) {
            priority = forwardWeight / forwardCount;
        } else if (fixedCount > 0) {
            priority = fixedWeight / fixedCount;
        } else if (totalCount > 0) {
            priority = totalWeight / totalCount;
        } else {
            priority = 0;
        }
    }
    
    /**
     * Walks this group's entries in one layer in parallel with the layer's node list. For each
     * subgroup it inserts a type 12 node before cell and a type 13 node after the subgroup's
     * nodes, and records both in the subgroup's level list and in the manager. It returns the cell
     * just past this group's nodes. The node list must hold those nodes in the same flattened
     * order.
     */
    ListCell insertChainNodes(AbstractEdge layer, ListCell cell, ChainNodeFactory factory, LayerManager manager) {
        if (minLevel != null && minLevel.getIndex() <= layer.getIndex() && maxLevel != null && maxLevel.getIndex() >= layer.getIndex()) {
            EdgeList2 layerNodes = layer.getNodes();
            EdgeList2 level = getLevel(layer.getIndex());
            // chain nodes are only added if the level is not already enclosed by them
            boolean addChainNodes = true;
            // The check looks at this group's own layer: if it is already enclosed by a type 12
            // and a type 13 node, subgroups are walked without new brackets.
            if (level.size() > 1 && level.first() instanceof Node && level.last() instanceof Node) {
                Layer firstInfo = manager.options.getInfo((Node)level.first());
                Layer lastInfo = manager.options.getInfo((Node)level.last());
                if (firstInfo.type() == 12 && lastInfo.type() == 13) {
                    addChainNodes = false;
                }
            }
            ListCell item = level.firstCell();
            while (item != null) {
                Object data = item.getData();
                if (data instanceof LayoutGroup) {
                    LayoutGroup group = (LayoutGroup)data;
                    if (addChainNodes) {
                        // The bracketing nodes are built for the subgroup's representative and
                        // tagged 12 before it and 13 after it.
                        Node start = factory.createChainNode(group.representative, layer, (byte) 12);
                        layerNodes.insertBefore(start, cell);
                        cell = group.insertChainNodes(layer, cell, factory, manager);
                        Node end = factory.createChainNode(group.representative, layer, (byte) 13);
                        // A null cell means the subgroup ran to the end of the node list, so its
                        // closing node is appended.
                        if (cell != null) {
                            layerNodes.insertBefore(end, cell);
                        } else {
                            layerNodes.add(end);
                        }
                        // These become the first and last entries of the subgroup's layer, which
                        // propagateSpacing then stretches to the subgroup's height.
                        group.getLevel(layer.getIndex()).addFirst(start);
                        group.getLevel(layer.getIndex()).add(end);
                        manager.setGroup(start, group);
                        manager.setGroup(end, group);
                    } else {
                        cell = group.insertChainNodes(layer, cell, factory, manager);
                    }
                } else {
                    // Plain nodes correspond one to one to cells, so the cursor advances by one.
                    cell = cell.getNext();
                }
                item = item.getNext();
                if (HierarchicLayouter.mode != 0) break;
            }
            return cell;
        }
        return cell;
    }
    
    /**
     * Strips type 12 and type 13 nodes from the members, the membership set and every level list,
     * recursing into subgroups through the members.
     */
    public void removeChainNodes(LayoutOptions provider) {
        Iterator iter = members.iterator();
        while (iter.hasNext()) {
            Object next = iter.next();
            if (next instanceof Node) {
                Layer info = provider.getInfo((Node)next);
                if (info.type() == 12 || info.type() == 13) {
                    // The membership set must be updated too, or addMember would refuse the same
                    // node later.
                    iter.remove();
                    memberSet.remove(next);
                }
                continue;
            }
            ((LayoutGroup)next).removeChainNodes(provider);
        }
        if (levels == null) return;
        for (int i = 0; i < levels.length; ++i) {
            EdgeList2 level = levels[i];
            ListCell cell = level.firstCell();
            while (cell != null) {
                if (cell.getData() instanceof Node) {
                    Layer info = provider.getInfo((Node)cell.getData());
                    if (info.type() == 12 || info.type() == 13) {
                        level.remove(cell);
                    }
                }
                cell = cell.getNext();
            }
        }
    }
    
    /**
     * Registers this group's routing pieces for the layer of edge. Subgroups are processed first,
     * then connected to this group at its first marker layer when going forward or at its last
     * when going backward. A pair of type 12 and type 13 nodes yields a segment spanning the gap
     * between them, and each edge of a type 15 node is connected to this group.
     */
    public void routeEdges(SnapContext snap, AbstractEdge edge, boolean forward, double firstSpacing) {
        LayoutOptions provider = context.nodeTypes;
        GraphLayoutBase graph = context.graph;
        WeightedNode layer = getLevel(edge.getIndex());
        Node chainStart = null;
        ListCell cell2 = layer.firstCell();
        while (cell2 != null) {
            boolean b = cell2.getData() instanceof LayoutGroup;
            if (b) {
                LayoutGroup group = (LayoutGroup)cell2.getData();
                group.routeEdges(snap, edge, forward, firstSpacing);
                if (forward && this.firstLevelMarker == edge) {
                    snap.connect(this, group, SOURCE_SIDE);
                } else if (!forward && this.lastLevelMarker == edge) {
                    snap.connect(group, this, SOURCE_SIDE);
                }
                cell2 = cell2.getNext();
                if (HierarchicLayouter.mode != 0) return;
                continue;
            }
            Node node = (Node)cell2.getData();
            Layer provider2 = provider.getInfo(node);
            // A type 13 node pairs with the latest type 12 node seen before it in the same layer,
            // so a start node must come first.
            if (forward && this.firstLevelMarker == edge) {
                if (provider2.type() == 12) {
                    chainStart = node;
                }
                if (provider2.type() == 13) {
                    // get position of chain start
                    double sx = (graph.getNodeX(chainStart)+graph.getNodeWidth(chainStart));
                    // get position of node
                    double tx = graph.getNodeX(node);
                    // Worked span: a start node at x 10 with width 5 and an end node at x 80 give
                    // a segment from 15 to 80. The label height of the type 13 node's own node,
                    // floored at the layout spacing, is passed as one of the segment's sizes.
                    Node target = provider2.node();
                    Metrics metrics = context.getMetrics(target);
                    NodeLabel label = provider.getInfo(target).label();
                    SnapContext.Segment segment = snap.addSegment(this, 0, Math.max(label != null ? label.height() : 0, context.getSpacing()), metrics.top, sx, !forward, tx, !forward);
                    // The spacing is taken from the smaller centre y of the two bracketing nodes
                    // plus firstSpacing.
                    segment.spacing = Math.min(graph.centerY(chainStart), graph.centerY(node))+firstSpacing;
                }
                // Forward edges are linked with the edge as the first argument; the backward
                // branch below swaps the argument order.
                if (provider2.type() == 15) {
                    ListCell edges = provider2.edges();
                    while (edges != null) {
                        if (HierarchicLayouter.mode != 0) return;
                        snap.connect((Edge)edges.getData(), this, TARGET_SIDE);
                        edges = edges.getNext();
                    }
                }
            }
            if (!forward && lastLevelMarker == edge) {
                if (provider2.type() == 12) {
                    chainStart = node;
                }
                if (provider2.type() == 13) {
                    // get position of chain start
                    double sx = (graph.getNodeX(chainStart)+graph.getNodeWidth(chainStart));
                    // get position of node
                    double tx = graph.getNodeX(node);
                    Node startNode = provider2.node();
                    Metrics metrics = context.getMetrics(startNode);
                    NodeLabel oldLabel = provider.getInfo(startNode).label();
                    double addedSpacing = Math.max(oldLabel != null ? oldLabel.height() : 0, context.getSpacing());
                    // Backward segments take metrics.bottom where forward ones take metrics.top,
                    // and the label-based spacing moves to the other size argument.
                    SnapContext.Segment segment = snap.addSegment(this, 0, metrics.bottom, addedSpacing, sx, !forward, tx, !forward);
                    // The offset grows by the representative's stored label width only when both
                    // the LABEL_SIZES map and an entry for the representative exist.
                    DataMap2 sizes = graph.getProperty(LayoutKeys.LABEL_SIZES);
                    if (sizes != null) {
                        Size2 size = (Size2)sizes.get(this.representative);
                        if (size != null) {
                            segment.offset = baseOffset+size.width;
                        } else {
                            segment.offset = baseOffset;
                        }
                    } else {
                        segment.offset = baseOffset;
                    }
                }
                if (provider2.type() == 15) {
                    ListCell edges = provider2.edges();
                    while (edges != null) {
                        if (HierarchicLayouter.mode != 0) return;
                        snap.connect(this, (Edge)edges.getData(), TARGET_SIDE);
                        edges = edges.getNext();
                    }
                }
            }
            cell2 = cell2.getNext();
            if (HierarchicLayouter.mode != 0) return;
        }
    }
    
    /**
     * Returns the members list itself, so additions or removals through it bypass memberSet.
     */
    public Collection getMembers() {
        return members;
    }
    
    /**
     * Exposes the average stored by the most recent computePriority call for the comparator in
     * layoutLevel.
     */
    static float getPriority(LayoutGroup group) {
        return group.priority;
    }

}
