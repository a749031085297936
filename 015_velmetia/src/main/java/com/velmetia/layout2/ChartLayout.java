/*
 * Lays out a graph as vertical lanes. Top-level group nodes, meaning group nodes whose parent id
 * is not the id of any node in the graph, become lanes; their descendants are assigned to those
 * lanes and laid out by the core layouter; then the lane nodes are stretched over the laid-out
 * height and positioned from the lane geometry. doLayout hides the lane nodes and swaps the
 * PARENT_ID_KEY and SWIMLANE_DESCRIPTOR_KEY providers while the core layouter runs, then restores
 * both providers and unhides the lanes. Slot orders lanes by horizontal center, and Placed keeps
 * the inset values read before spacing and empty-lane widths were added, so the lane boxes can be
 * derived afterwards. The loops also test the static HierarchicLayouter.mode and leave early when
 * it is nonzero; the comments below assume it is zero.
 */
package com.velmetia.layout2;

import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.NodeBox;
import com.velmetia.labels.OrthogonalRouter;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.geometry.Metrics;
import com.velmetia.labels.LayoutKeys;
import com.velmetia.obf.util.Accessor;
import com.velmetia.obf.util.ContourGroup;
import com.velmetia.obf.util.ComparisonUtil;

import java.awt.Rectangle;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChartLayout extends AbstractLayouter
{
    /**
     * When true, lanes are marked resizable, empty lanes hand their width to a neighbour, and
     * lanes with a negative getIndex are stacked directly beside positioned lanes instead of being
     * appended after the rightmost lane.
     */
    private boolean stacked;
    /**
     * Horizontal gap between lanes; it is also added to each lane's maximum width and is the whole
     * maximum width of the catch-all lane.
     */
    private double spacing;

    public double getSpacing() {
        return spacing;
    }

    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    public boolean getStacked() {
        return stacked;
    }

    public void setStacked(boolean stacked) {
        this.stacked = stacked;
    }

    /**
     * Needs a core layouter, because every path in doLayout hands work to it.
     */
    public boolean canLayout(GraphLayoutBase graph) {
        return getCoreLayouter() != null
                && getCoreLayouter().accepts(graph);
    }

    /**
     * Needs a core layouter, as canLayout checks. Returns at once on an empty graph, and falls
     * back to a plain core layout when any of the group, node-id or parent-id providers is
     * missing.
     */
    public void doLayout(final GraphLayoutBase graph) {
        if (graph.isEmpty()) {
            return;
        }
        // Lanes and lane membership are derived entirely from these three providers: group flag,
        // node id and parent id.
        DataMap2 included = graph.getDataProvider(LayoutKeys.GROUP_KEY);
        DataMap2 groups = graph.getDataProvider(LayoutKeys.NODE_ID_KEY);
        final DataMap2 chartKeys = graph.getDataProvider(LayoutKeys.PARENT_ID_KEY);
        if (included == null || groups == null || chartKeys == null) {
            getCoreLayouter().doLayout(graph);
            return;
        }
        // Collects the id of every node, so that a parent id outside this set marks a node whose
        // parent is not in the graph.
        HashSet skipGroups = new HashSet();
        NodeCursor np = graph.nodes();
        while (np.ok()) {
            skipGroups.add(groups.get(np.node()));
            np.next();
            if (HierarchicLayouter.mode != 0) {
                return;
            }
            if (HierarchicLayouter.mode != 0) {
                break;
            }
        }
        // top-level group nodes, each of which becomes a lane
        final NodeList orderedNodes = new NodeList();
        // slots maps each lane node to its Placed entry. groupNodeMap maps every node id back to
        // its node, including the lane nodes that are hidden later.
        final Map slots = new HashMap();
        final Map groupNodeMap = new HashMap();
        int index = 0;
        // Optional insets provider. Left and right insets go into each lane's ratio and maximum
        // width; top and bottom insets later widen the vertical extent.
        DataMap2 sizes = graph.getDataProvider(LayoutKeys.INSETS_KEY);
        np = graph.nodes();
        while (np.ok()) {
            Node node = np.node();
            groupNodeMap.put(groups.get(node), node);
            if (HierarchicLayouter.mode != 0) {
                return;
            }
            // A node becomes a lane when it is a group node whose parent id is not any node's id.
            // Lanes get consecutive indices 0, 1, 2 in node order.
            if (included.getBool(node) && !skipGroups.contains(chartKeys.get(node)) && !orderedNodes.contains(node)) {
                orderedNodes.add(node);
                Slot slot = new Slot(graph, node, index++);
                Placed placed = new Placed(slot);
                placed.setMaximumWidth(0.0);
                placed.setRatio(0.0);
                if (sizes != null) {
                    Metrics metrics = Metrics.valueOf(sizes.get(node));
                    if (metrics != null) {
                        placed.setRatio(metrics.left);
                        placed.setMaximumWidth(metrics.right);
                    }
                }
                // prevX and prevY keep the raw inset values. Whatever is added to ratio and
                // maximum width later, such as spacing and empty-lane widths, can then be measured
                // as a difference when sizing the lane node.
                placed.prevX = placed.getRatio();
                placed.prevY = placed.getMaximumWidth();
                // Example: a right inset of 5 and spacing of 10 give a maximum width of 15, while
                // prevY stays 5.
                placed.setMaximumWidth(placed.getMaximumWidth() + spacing);
                placed.setResizable(stacked);
                slots.put(node, placed);
            }
            np.next();
            if (HierarchicLayouter.mode != 0) {
                break;
            }
        }
        ContourGroup contours = new ContourGroup(graph);
        // Orders lane nodes by calling compareTo on their entries in slots; each entry wraps a
        // Slot, which compares by node-box center x.
        Comparator nodeComparator = new Comparator() {
            public int compare(Object o1, Object o2) {
                Comparable first = (Comparable)slots.get(o1);
                Comparable second = (Comparable)slots.get(o2);
                return first.compareTo(second);
            }
        };
        // Lane nodes are hidden so the core layouter sees only their contents. Every edge hidden
        // with them is reset by OrthogonalRouter.resetEdge before the code chooses between the
        // lane layout and the row-only layout.
        contours.hideNodes(orderedNodes);
        EdgeCursor contourEdges = contours.hiddenEdges();
        while (true) {
            if (contourEdges.ok()) {
                OrthogonalRouter.resetEdge(graph, contourEdges.edge());
                contourEdges.next();
                if (HierarchicLayouter.mode != 0) {
                    break;
                }
                if (HierarchicLayouter.mode == 0) {
                    continue;
                }
            }
            // The graph is non-empty here only when nodes other than lane nodes remain. Otherwise
            // control falls through to placing the lane nodes in a row.
            if (!graph.isEmpty()) {
                // lane for all nodes that do not belong to a top-level group
                SortKey invisibleSlot = new SortKey(new Slot(graph, null, ++index));
                // The catch-all lane has a fixed width: ratio 0 and a maximum width of just
                // spacing. Its null item makes Slot.compareTo put it before every lane with a
                // node, and its index, n+1 for n lanes, is above every lane index.
                invisibleSlot.setResizable(false);
                invisibleSlot.setRatio(0.0);
                invisibleSlot.setMaximumWidth(spacing);
                // Replacement parent-id provider. When a node's parent is a lane node, it reports
                // the lane's own parent id instead, so the hidden lanes never appear as parents to
                // the core layouter; other parent ids pass through unchanged.
                Accessor chartAccessor = new Accessor() {

                    public Object get(Object p) {
                        Object group = chartKeys.get(p);
                        Object associated = groupNodeMap.get(group);
                        if (orderedNodes.contains(associated)) {
                            return chartKeys.get(associated);
                        }
                        return group;
                    }
                };
                // The original provider stays in chartKeys and is put back right after the core
                // layout.
                graph.removeDataProvider(LayoutKeys.PARENT_ID_KEY);
                graph.addDataProvider(LayoutKeys.PARENT_ID_KEY, chartAccessor);
                // Holds each node's lane entry, handed to the core layouter under
                // SWIMLANE_DESCRIPTOR_KEY. placedElements collects the lanes that received at
                // least one node.
                NodeMap swimLaneNodeDescriptors = graph.createNodeMap();
                Set placedElements = new HashSet();

                np = graph.nodes();
                DataMap2 originalSwimlanes;
                while (true) {
                    if (np.ok()) {
                        Node node = np.node();
                        originalSwimlanes = chartKeys;
                        if (HierarchicLayouter.mode != 0) {
                            break;
                        }
                        // Walks up the parent chain. A parent id that belongs to no node sends the
                        // node to the catch-all lane, a lane ancestor assigns that lane, and any
                        // other ancestor moves the walk one level up. Example: node A with parent
                        // group G, whose parent is lane L, gets L's entry.
                        Object key = originalSwimlanes.get(node);
                        // walk up the parents until a lane owner is found
                        while (true) {
                            assigned:
                            {
                                if (!skipGroups.contains(key)) {
                                    swimLaneNodeDescriptors.set(node, invisibleSlot);
                                    if (HierarchicLayouter.mode != 0) {
                                        break;
                                    }
                                    if (HierarchicLayouter.mode == 0) {
                                        break assigned;
                                    }
                                }
                                Node other = (Node)groupNodeMap.get(key);
                                if (orderedNodes.contains(other)) {
                                    swimLaneNodeDescriptors.set(node, (SortKey)slots.get(other));
                                    placedElements.add(other);
                                    if (HierarchicLayouter.mode == 0) {
                                        break assigned;
                                    }
                                }
                                key = chartKeys.get(other);
                                if (HierarchicLayouter.mode == 0) {
                                    continue;
                                }
                            }
                            np.next();
                            break;
                        }
                        if (HierarchicLayouter.mode == 0) {
                            continue;
                        }
                    }
                    if (placedElements.size() != orderedNodes.size() && stacked)
                    {
                        // empty lanes give their width to the neighbouring lane
                        orderedNodes.sort(nodeComparator);
                        // gap accumulates the width plus spacing of empty lanes met before the
                        // first occupied lane, and is then added to that occupied lane's ratio.
                        double gap = 0.0;
                        SortKey prevSlot = null;
                        NodeCursor nc = orderedNodes.nodes();
                        do {
                            if (!nc.ok()) {
                                break;
                            }
                            Node node = nc.node();
                            SortKey slot = (SortKey)slots.get(node);
                            if (HierarchicLayouter.mode != 0) {
                                return;
                            }
                            widened:
                            {
                                // Lanes are visited left to right by center, and an empty lane
                                // after an occupied one is folded into the previous occupied
                                // lane's maximum width. Example: spacing 10, empty lanes of width
                                // 50 and 30 before occupied lane S, and an empty lane of 40 after
                                // it: S's ratio grows by 100 and its maximum width by 50.
                                if (!placedElements.contains(node)) {
                                    double width = graph.getNodeBox(node).getWidth();
                                    if (prevSlot == null) {
                                        gap += width + spacing;
                                        if (HierarchicLayouter.mode == 0) {
                                            break widened;
                                        }
                                    }
                                    prevSlot.setMaximumWidth(prevSlot.getMaximumWidth() + width + spacing);
                                    if (HierarchicLayouter.mode != 0) {
                                        slot.setRatio(slot.getRatio() + gap);
                                        gap = 0.0;
                                        prevSlot = slot;
                                    }
                                } else {
                                    slot.setRatio(slot.getRatio() + gap);
                                    gap = 0.0;
                                    prevSlot = slot;
                                }
                            }
                            nc.next();
                        } while (HierarchicLayouter.mode == 0);
                    }
                    // Remembers any existing swimlane provider so it can be restored after the
                    // core layout.
                    originalSwimlanes = graph.getDataProvider(LayoutKeys.SWIMLANE_DESCRIPTOR_KEY);
                    break;
                }
                if (originalSwimlanes != null)
                {
                    graph.removeDataProvider(LayoutKeys.SWIMLANE_DESCRIPTOR_KEY);
                }
                graph.addDataProvider(LayoutKeys.SWIMLANE_DESCRIPTOR_KEY, swimLaneNodeDescriptors);
                // Runs the core layout with the lanes hidden, the rewritten parent ids and the
                // lane entries. The providers are then restored in reverse order.
                getCoreLayouter().doLayout(graph);
                graph.removeDataProvider(LayoutKeys.PARENT_ID_KEY);
                graph.addDataProvider(LayoutKeys.PARENT_ID_KEY, chartKeys);

                graph.removeDataProvider(LayoutKeys.SWIMLANE_DESCRIPTOR_KEY);
                if (originalSwimlanes != null)
                {
                    graph.addDataProvider(LayoutKeys.SWIMLANE_DESCRIPTOR_KEY, originalSwimlanes);
                }

                // The map from graph.createNodeMap is released here, once no provider refers to it
                // any more.
                graph.disposeNodeMap(swimLaneNodeDescriptors);

                // Bounding box of the laid-out content; its vertical span sets the height of every
                // lane node.
                Rectangle cb = graph.getBoundingBox();
                contours.unhideAll();
                double minY = cb.y;
                double maxY = cb.y + cb.height;
                // minY and maxY grow by the largest top and bottom insets among the lanes.
                // Example: box y 0 and height 200 with top insets 15 and 30 and bottom inset 5
                // give minY -30 and maxY 205. The extra 10 on each side applies only when there is
                // no insets provider, because the inset loop leaves the block when its cursor runs
                // out.
                margins:
                {
                    if (sizes != null) {
                        np = orderedNodes.nodes();
                        do {
                            if (!np.ok()) {
                                break margins;
                            }
                            Metrics metrics = Metrics.valueOf(sizes.get(np.node()));
                            if (HierarchicLayouter.mode != 0) {
                                return;
                            }
                            if (metrics != null) {
                                minY = Math.min(cb.y - metrics.top, minY);
                                maxY = Math.max(cb.y + cb.height + metrics.bottom, maxY);
                            }
                            np.next();
                        } while (HierarchicLayouter.mode == 0);
                    }
                    minY -= 10;
                    maxY += 10;
                }
                // index is reused as a flag that stays 0 until the first lane with a non-negative
                // getIndex is placed. xPos is the right edge of the last lane placed in order, and
                // stackX the largest right edge seen.
                index = 0;
                double xPos = Double.NaN;
                double stackX = -Double.MAX_VALUE;
                // With no occupied lane, placement starts from the catch-all lane's right edge,
                // read as getSpacingBefore plus getOffset the same way the lane boxes below read
                // them.
                if (placedElements.isEmpty()) {
                    index = 1;
                    xPos = stackX = invisibleSlot.getSpacingBefore() + invisibleSlot.getOffset();
                }
                NodeCursor nc = orderedNodes.nodes();
                Node current = null;
                Object entry = null;
                boolean pending;
                placing:
                while (true) {
                    int laneIndex;
                    if (nc.ok()) {
                        current = nc.node();
                        SortKey currentSlot = (SortKey)slots.get(current);
                        NodeBox nodeBox = graph.nodeBox(current);
                        laneIndex = currentSlot.getIndex();
                        if (HierarchicLayouter.mode == 0) {
                            laid:
                            {
                                // Lanes with a non-negative getIndex are sized from their entry,
                                // using getSpacingBefore as the left x and getOffset as the width.
                                if (laneIndex >= 0) {
                                    double offsetX = 0.0;
                                    double offsetY = 0.0;
                                    // offsetX is what the empty-lane pass added to the ratio, and
                                    // offsetY is spacing plus any empty-lane widths added to the
                                    // maximum width. Both come off the width, and offsetX also
                                    // shifts the box right. Example: getSpacingBefore 100,
                                    // getOffset 300, offsetX 60 and offsetY 10 give x 160 and
                                    // width 230.
                                    if (currentSlot instanceof Placed) {
                                        Placed placed = (Placed)currentSlot;
                                        offsetX = currentSlot.getRatio() - placed.prevX;
                                        offsetY = currentSlot.getMaximumWidth() - placed.prevY;
                                    }
                                    nodeBox.setSize(currentSlot.getOffset() - (offsetX + offsetY), maxY - minY);
                                    nodeBox.setLocation(currentSlot.getSpacingBefore() + offsetX, minY);
                                    xPos = nodeBox.getX() + nodeBox.getWidth();
                                    stackX = Math.max(xPos, stackX);
                                    stackedLeft:
                                    {
                                        // Runs only for the first such lane when stacked. The
                                        // lanes before it in orderedNodes are laid right to left
                                        // against its left edge, each keeping its width and
                                        // separated by spacing.
                                        if (index == 0 && stacked) {
                                            // stack the preceding nodes to the left of the first placed one
                                            NodeCursor prevCursor = orderedNodes.nodes();
                                            while (prevCursor.ok()) {
                                                entry = prevCursor.current();
                                                if (HierarchicLayouter.mode != 0) {
                                                    pending = true;
                                                    break placing;
                                                }
                                                if (entry == current) {
                                                    break;
                                                }
                                                prevCursor.next();
                                                if (HierarchicLayouter.mode != 0) {
                                                    break;
                                                }
                                            }
                                            // After the search the cursor stands on current, so
                                            // prev moves to the lane just before it.
                                            prevCursor.prev();
                                            double rightX = nodeBox.getX();
                                            do
                                            {
                                                if (!prevCursor.ok()) {
                                                    break;
                                                }
                                                NodeBox prevBox = graph.nodeBox(prevCursor.node());
                                                prevBox.setSize(prevBox.getWidth(), maxY - minY);
                                                prevBox.setLocation(rightX - prevBox.getWidth() - spacing, minY);
                                                rightX -= prevBox.getWidth() + spacing;
                                                prevCursor.prev();
                                                if (HierarchicLayouter.mode != 0) {
                                                    break stackedLeft;
                                                }
                                            }
                                            while (HierarchicLayouter.mode == 0);
                                        }
                                        index = 1;
                                    }
                                    if (HierarchicLayouter.mode == 0) {
                                        break laid;
                                    }
                                }
                                // In stacked mode, a lane with a negative index that follows a
                                // placed lane is put spacing to the right of xPos. Before the
                                // first placed lane it is left for the leftward pass.
                                if (index != 0 && stacked) {
                                    nodeBox.setSize(nodeBox.getWidth(), maxY - minY);
                                    nodeBox.setLocation(xPos + spacing, minY);
                                    xPos = nodeBox.getX() + nodeBox.getWidth();
                                }
                            }
                            nc.next();
                            if (HierarchicLayouter.mode == 0) {
                                continue;
                            }
                            laneIndex = stacked ? 1 : 0;
                        }
                    } else {
                        laneIndex = stacked ? 1 : 0;
                    }
                    // Stacked layouts are complete here. Without stacking, a second pass over
                    // orderedNodes appends every lane whose getIndex is negative after stackX.
                    if (laneIndex != 0) {
                        return;
                    }
                    nc = orderedNodes.nodes();
                    pending = false;
                    break;
                }
                // nodes without a lane are appended after the rightmost lane
                while (true) {
                    if (pending) {
                        // Each such lane keeps its width, spans minY to maxY, and starts spacing
                        // to the right of the previous one, beginning after the largest right edge
                        // of the positioned lanes.
                        if (((SortKey)entry).getIndex() < 0) {
                            NodeBox nodeBox = graph.nodeBox(current);
                            nodeBox.setSize(nodeBox.getWidth(), maxY - minY);
                            nodeBox.setLocation(stackX + spacing, minY);
                            stackX = nodeBox.getX() + nodeBox.getWidth();
                        }
                        nc.next();
                        pending = false;
                        continue;
                    }
                    if (!nc.ok()) {
                        return;
                    }
                    current = nc.node();
                    entry = slots.get(current);
                    pending = true;
                }
            }
            contours.unhideAll();
            break;
        }
        // only group nodes are left: place them in a row
        if (stacked) {
            orderedNodes.sort(nodeComparator);
        }
        // maxHeight is the tallest lane node, and every lane node is stretched to it.
        double maxHeight = 0.0;
        NodeCursor nc = orderedNodes.nodes();
        while (nc.ok()) {
            maxHeight = Math.max(maxHeight, graph.getNodeBox(nc.node()).getHeight());
            nc.next();
            if (HierarchicLayouter.mode != 0) {
                return;
            }
            if (HierarchicLayouter.mode != 0) {
                break;
            }
        }
        double stackX = 0.0;
        nc = orderedNodes.nodes();
        do {
            if (!nc.ok()) {
                return;
            }
            NodeBox nodeBox = graph.getNodeBox(nc.node());
            nodeBox.setSize(nodeBox.getWidth(), maxHeight);
            // Example: widths 80 and 120 with spacing 10 place the lanes at x 0 and x 90, both at
            // y 0.
            nodeBox.setLocation(stackX, 0.0);
            stackX += nodeBox.getWidth() + spacing;
            nc.next();
        } while (HierarchicLayouter.mode == 0);
        getCoreLayouter().doLayout(graph);
    }

    /**
     * Comparable lane identity: the lane node, null for the catch-all lane; the graph used to read
     * its node box; and its creation index as a tie-breaker.
     */
    private static class Slot implements Comparable
    {
        private final GraphLayoutBase container;
        private final Node item;
        private int index;

        public Slot(GraphLayoutBase container, Node item, int index) {
            this.container = container;
            this.item = item;
            this.index = index;
        }

        /**
         * A null item sorts before any slot with an item, and two null items compare equal.
         * Otherwise slots order by the horizontal center of their node boxes, then by index.
         * Example: boxes at x 0 width 100 and x 40 width 10 have centers 50 and 45, so the second
         * sorts first.
         */
        public int compareTo(Object o) {
            Slot other = (Slot)o;
            if (item == null) {
                return o == this || other.item == null ? 0 : -1;
            }
            if (other.item == null) {
                return 1;
            }
            NodeBox nodeBox1 = container.getNodeBox(item);
            NodeBox nodeBox2 = container.getNodeBox(other.item);
            int i = ComparisonUtil.compareDoubles(nodeBox1.getX() + nodeBox1.getWidth() * 0.5, nodeBox2.getX() + nodeBox2.getWidth() * 0.5);
            if (i == 0) {
                return ComparisonUtil.compareInts(index, other.index);
            }
            return i;
        }
    }

    /**
     * Lane entry that also records the insets read from the insets provider, or 0 without one:
     * prevX from the left inset, prevY from the right. Later offsets are measured against these
     * values.
     */
    private static class Placed extends SortKey
    {
        double prevX;
        double prevY;

        private Placed(Comparable offset)
        {
            super(offset);
        }
    }
}
