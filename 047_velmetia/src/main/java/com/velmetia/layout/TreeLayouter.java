/*
 * Lays out a graph that must be a tree by packing each node's children into a compact block and
 * placing that block below, beside or under the centre of the node. doLayoutCore directs the tree
 * and finds its root. computeNodeInfo then walks the tree bottom-up: arrangeChildren packs the
 * child subtree boxes and records each child's offset, and the node's own box is sized from that.
 * assignCoordinates then walks top-down, places each child at its parent's block origin plus its
 * offset, and routes each edge with addEdgePoints. All passes share nodeInfoMap, so sizing must
 * finish before coordinates are assigned. Attribute maps under the static keys can override ratio,
 * placement and routing per node.
 */
package com.velmetia.layout;

import com.velmetia.obf.partition.TreeUtil;
import com.velmetia.labels.AbstractLayouter2;
import com.velmetia.labels.OrthogonalRouter;
import com.velmetia.labels.LabelLayouter;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.GraphException;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.config.LayouterConfig;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

public class TreeLayouter extends AbstractLayouter2
{

    /**
     * Horizontal gap added to each child box before packing.
     */
    private double nodeDistance;
    /**
     * Vertical gap added to each child box before packing, and the gap under a node whose block
     * fits in one packed line with non-horizontal routing.
     */
    private double levelDistance;
    /**
     * Distance of an edge's first bend and port from the source node's left or top edge.
     */
    private double sideOffset;
    /**
     * Default aspect ratio passed to the rectangle packer when a node has no Number under
     * RATIO_KEY.
     */
    private double ratio;
    private Object rootPlacement;
    private Object routingPolicy;
    /**
     * Clearance kept around nodes for the children block and for edge bends.
     */
    private double margin;
    /**
     * Holds one NodeInfo per node, and exists only while doLayoutCore runs.
     */
    private DoubleMap nodeInfoMap;
    private RootFinder treeInfo;
    protected GraphLayoutBase graph;
    public static final Object RATIO_KEY;
    public static final Object ROOT_PLACEMENT_KEY;
    public static final Object PLACEMENT_TOP_KEY;
    public static final Object PLACEMENT_CORNER_KEY;
    public static final Object PLACEMENT_CORNER_SIDE_KEY;
    public static final Object PLACEMENT_CORNER_TOP_KEY;
    public static final Object ROUTING_POLICY_KEY;
    public static final Object ROUTING_HORIZONTAL_KEY;
    public static final Object ROUTING_VERTICAL_KEY;
    /**
     * When non-null, reorders each node's out-edges in place before its children are packed.
     */
    Comparator comparator;

    public TreeLayouter()
    {
        nodeDistance = 10D;
        levelDistance = 10D;
        sideOffset = 5D;
        ratio = 1.41D;
        rootPlacement = PLACEMENT_CORNER_KEY;
        routingPolicy = ROUTING_HORIZONTAL_KEY;
        margin = 20D;
        // Labels are not placed by this layouter when its label layouter is a LayouterConfig.
        LabelLayouter config = getLabelLayouter();
        if(config instanceof LayouterConfig)
            ((LayouterConfig)config).setEnabled(false);
    }

    public void setNodeDistance(double d)
    {
        nodeDistance = d;
    }

    public double getNodeDistance()
    {
        return nodeDistance;
    }

    public void setLevelDistance(double d)
    {
        levelDistance = d;
    }

    public double getLevelDistance()
    {
        return levelDistance;
    }

    /**
     * Throws GraphException for a graph that is not a tree. Sizes are computed bottom-up before
     * coordinates are assigned top-down, and edges reversed to direct the tree are restored only
     * after both passes.
     */
    public void doLayoutCore(GraphLayoutBase layoutgraph)
    {
        boolean dummy = ControlFlags.halt;
        EdgeList edgelist;
        if(!TreeUtil.isTree(layoutgraph))
            throw new GraphException("Graph is not a tree");
        OrthogonalRouter.normalizeEdges(layoutgraph);
        graph = layoutgraph;
        // Returns the edges it reversed so that all edges point away from the root; they are
        // reversed back at the end.
        edgelist = TreeUtil.directTree(layoutgraph);
        treeInfo = new RootFinder(layoutgraph);
        Node node = treeInfo.getRoot();
        // The map must exist before both passes, since computeNodeInfo writes it and
        // assignCoordinates reads it.
        nodeInfoMap = layoutgraph.createNodeMap();
        computeNodeInfo(node);
        assignCoordinates(node);
        layoutgraph.disposeNodeMap(nodeInfoMap);
        // restore the edges that were reversed to direct the tree
        while(!edgelist.isEmpty())
        {
            Edge edge = edgelist.popEdge();
            // The bend list is reversed together with the edge so that points computed for the
            // directed tree stay at the same ends.
            OrthogonalRouter.reverseEdgeLayout(layoutgraph.getEdgePath(edge));
            layoutgraph.reverseEdge(edge);
            if(dummy) return;
            if(dummy) break;
        }

        OrthogonalRouter.normalizeEdges(layoutgraph);
    }

    public boolean canLayoutCore(GraphLayoutBase layoutgraph)
    {
        return TreeUtil.isTree(layoutgraph);
    }

    /**
     * A per-node value is used only when it is a Number; a missing map, a missing entry or any
     * other type falls back to getRatio().
     */
    protected double getNodeRatio(Node node)
    {
        AttributeMap attributemap = graph.getAttributeMap(RATIO_KEY);
        if(attributemap == null)
            return getRatio();
        Object obj = attributemap.get(node);
        if(obj instanceof Number)
            return ((Number)obj).doubleValue();
        else
            return getRatio();
    }

    /**
     * Post-order recursion: each child's box is final before its parent is sized. A leaf's box is
     * just the node's size. An inner node's box combines the node with the packed size of its
     * children, according to its placement.
     */
    private NodeInfo computeNodeInfo(Node node)
    {
        boolean dummy = ControlFlags.halt;
        NodeInfo nodeinfo = new NodeInfo();
        // Stored before the children are packed because arrangeChildren looks this object up to
        // set childCount.
        nodeInfoMap.set(node, nodeinfo);
        if(!treeInfo.isLeaf(node))
        {
            double width = 0.0D;
            double height = 0.0D;
            Object placement = placementOf(node);
            Object routing = routingPolicyOf(node);
            for(NodeCursor nodecursor = node.successors(); nodecursor.ok();)
            {
                computeNodeInfo(nodecursor.node());
                nodecursor.next();
                if(dummy) return nodeinfo;
                if(dummy) break;
            }

            Object placeholder = null;
            Size2 childrenSize = arrangeChildren(node, getNodeRatio(node));
            sizing:
            {
                // Node above centred children: for a 40x20 node, 100x60 children and margin 20,
                // height is 20+40+60=120 and width is max(40,100)=100.
                if(PLACEMENT_TOP_KEY.equals(placement))
                {
                    height = graph.getHeight(node) + 2D * margin + childrenSize.getHeight();
                    width = Math.max(graph.getWidth(node), childrenSize.getWidth());
                    if(!dummy) break sizing;
                }
                double nodeWidth = graph.getWidth(node);
                double nodeHeight = graph.getHeight(node);
                // bounding areas with the children below the node and beside it
                double belowArea = Math.max(nodeWidth, childrenSize.getWidth() + 2D * margin) * (nodeHeight + childrenSize.getHeight() + 2D * margin);
                double besideArea = (nodeWidth + 2D * margin + childrenSize.getWidth()) * Math.max(nodeHeight, childrenSize.getHeight() + 2D * margin);
                // childCount holds the value packRectangles returned. A gap of 2*margin leaves
                // room for bus bends; otherwise levelDistance is used.
                if(nodeinfo.childCount > 1 || ROUTING_HORIZONTAL_KEY.equals(routing))
                {
                    height = 2D * margin + childrenSize.getHeight();
                    if(dummy)
                        height = levelDistance + childrenSize.getHeight();
                } else
                {
                    height = levelDistance + childrenSize.getHeight();
                }
                if(margin < nodeWidth)
                {
                    Math.max(nodeWidth, childrenSize.getWidth() + 2D * margin);
                    if(dummy)
                        Math.max(nodeWidth, childrenSize.getWidth() + margin + nodeWidth);
                } else
                {
                    Math.max(nodeWidth, childrenSize.getWidth() + margin + nodeWidth);
                }
                corner:
                {
                    // Corner placement picks whichever of the two bounding areas is smaller; ties
                    // go to the side-by-side layout.
                    if(PLACEMENT_CORNER_KEY.equals(placement))
                    {
                        if(belowArea < besideArea)
                        {
                            height += nodeHeight;
                            if(margin < nodeWidth)
                            {
                                width = Math.max(nodeWidth, childrenSize.getWidth() + 2D * margin);
                                if(!dummy) break corner;
                            }
                            width = Math.max(nodeWidth, childrenSize.getWidth() + margin + nodeWidth);
                            if(!dummy) break corner;
                        }
                        // Read by assignCoordinates and addEdgePoints to put the children block to
                        // the right of the node instead of below it.
                        nodeinfo.cornerPlaced = true;
                        height = Math.max(height, nodeHeight);
                        width = nodeWidth + childrenSize.getWidth() + 2D * margin;
                        if(!dummy) break corner;
                    }
                    // Always side by side, whatever the areas.
                    if(PLACEMENT_CORNER_SIDE_KEY.equals(placement))
                    {
                        nodeinfo.cornerPlaced = true;
                        height = Math.max(height, nodeHeight);
                        width = nodeWidth + childrenSize.getWidth() + 2D * margin;
                        if(!dummy) break corner;
                    }
                    // Any other placement value, including PLACEMENT_CORNER_TOP_KEY, stacks the
                    // children under the node.
                    height += nodeHeight;
                    // Children start 2*margin right of the node's left edge when the node is wider
                    // than margin, otherwise right of the node itself; assignCoordinates uses the
                    // same rule for x.
                    if(margin < nodeWidth)
                    {
                        width = Math.max(nodeWidth, childrenSize.getWidth() + 2D * margin);
                        if(dummy)
                            width = Math.max(nodeWidth, childrenSize.getWidth() + margin + nodeWidth);
                    } else
                    {
                        width = Math.max(nodeWidth, childrenSize.getWidth() + margin + nodeWidth);
                    }
                }
            }
            nodeinfo.subtreeWidth = width;
            nodeinfo.subtreeHeight = height;
            // Holds the packed children size, which assignCoordinates uses to centre the block
            // under a top-placed node.
            nodeinfo.labelSize = childrenSize;
            if(!dummy)
                return nodeinfo;
        }
        nodeinfo.subtreeWidth = graph.getWidth(node);
        nodeinfo.subtreeHeight = graph.getHeight(node);
        return nodeinfo;
    }

    // Packs the children's subtree boxes; for non-horizontal routing the packing is done transposed.
    private Size2 arrangeChildren(Node node, double aspectRatio)
    {
        boolean dummy = ControlFlags.halt;
        double hSpacing = nodeDistance;
        double vSpacing = levelDistance;
        Object routing = routingPolicyOf(node);
        // outDegree equals the number of children here, because the tree was directed away from
        // the root.
        Rectangle2D.Double rects[] = new Rectangle2D.Double[node.outDegree()];
        Rectangle2D bounds = new Rectangle2D.Double();
        int i = 0;
        // Copied into a list so the cursor can be rewound and the second pass reads children in
        // the same order as rects.
        NodeCursor children = (new NodeList(getSortedChildren(node))).nodes();
        if(ROUTING_HORIZONTAL_KEY.equals(routing))
        {
            // Extra vertical room for the horizontal bend that edges take above each child.
            vSpacing += margin;
            NodeCursor fillCursor = children;
            do
            {
                if(!fillCursor.ok())
                    break;
                Node child = fillCursor.node();
                NodeInfo childInfo = (NodeInfo)nodeInfoMap.get(child);
                rects[i++] = new java.awt.geom.Rectangle2D.Double(0.0D, 0.0D, childInfo.subtreeWidth + hSpacing, childInfo.subtreeHeight + vSpacing);
                fillCursor.next();
            } while(!dummy);
            int lineCount = OrthogonalRouter.packRectangles(rects, bounds, aspectRatio, 1);
            i = 0;
            // Rewind so rects[i] again belongs to the i-th child.
            children.toFirst();
            NodeCursor readCursor = children;
            do
            {
                if(!readCursor.ok())
                    break;
                Node child = readCursor.node();
                NodeInfo childInfo = (NodeInfo)nodeInfoMap.get(child);
                java.awt.geom.Rectangle2D.Double rect = rects[i++];
                childInfo.x = rect.x;
                childInfo.y = rect.y;
                readCursor.next();
            } while(!dummy);
            NodeInfo info = (NodeInfo)nodeInfoMap.get(node);
            info.childCount = lineCount;
            return new Size2((bounds.getWidth() - bounds.getX()) - hSpacing, (bounds.getHeight() - bounds.getY()) - vSpacing);
        }
        hSpacing += margin;
        NodeCursor fillCursor = children;
        do
        {
            if(!fillCursor.ok())
                break;
            Node child = fillCursor.node();
            NodeInfo childInfo = (NodeInfo)nodeInfoMap.get(child);
            // Width and height are swapped so the packer works on the transposed problem.
            rects[i++] = new java.awt.geom.Rectangle2D.Double(0.0D, 0.0D, childInfo.subtreeHeight + vSpacing, childInfo.subtreeWidth + hSpacing);
            fillCursor.next();
        } while(!dummy);
        // The ratio is inverted to match the transposed boxes.
        int lineCount = OrthogonalRouter.packRectangles(rects, bounds, 1.0D / aspectRatio, 1);
        // Swaps the packed bounds back into layout orientation.
        bounds.setFrame(bounds.getY(), bounds.getX(), bounds.getHeight(), bounds.getWidth());
        i = 0;
        children.toFirst();
        NodeCursor readCursor = children;
        do
        {
            if(!readCursor.ok())
                break;
            Node child = readCursor.node();
            NodeInfo childInfo = (NodeInfo)nodeInfoMap.get(child);
            java.awt.geom.Rectangle2D.Double rect = rects[i++];
            // Coordinates are swapped back for the same reason.
            childInfo.x = rect.y;
            childInfo.y = rect.x;
            readCursor.next();
        } while(!dummy);
        NodeInfo info = (NodeInfo)nodeInfoMap.get(node);
        info.childCount = lineCount;
        return new Size2((bounds.getWidth() - bounds.getX()) - hSpacing, (bounds.getHeight() - bounds.getY()) - vSpacing);
    }

    /**
     * Sorting changes the node's out-edge order itself, so later traversals of outEdges see the
     * sorted order too.
     */
    protected NodeCursor getSortedChildren(Node node)
    {
        if(comparator != null)
            node.sortOutEdges(comparator);
        return node.successors();
    }

    public Comparator getComparator()
    {
        return comparator;
    }

    public void setComparator(Comparator comparator1)
    {
        comparator = comparator1;
    }

    /**
     * Pre-order: the node must already be placed, so the root keeps its current location. Each
     * child is set at the block origin plus its packed offset, its subtree is placed, and then the
     * edge to it is re-routed from the final positions.
     */
    private void assignCoordinates(Node node)
    {
        boolean dummy = ControlFlags.halt;
        NodeInfo nodeinfo = (NodeInfo)nodeInfoMap.get(node);
        Object placement = placementOf(node);
        Object routing = routingPolicyOf(node);
        double y;
        double x;
        // origin of the area the children are placed in
        origin:
        {
            if(PLACEMENT_TOP_KEY.equals(placement))
            {
                // Top placement: the block starts 2*margin under the node and is centred on it
                // using the packed children width.
                y = graph.getY(node) + graph.getHeight(node) + 2D * margin;
                x = graph.getCenterX(node) - nodeinfo.labelSize.getWidth() / 2D;
                if(!dummy)
                    break origin;
            }
            double nodeWidth = graph.getWidth(node);
            if(nodeinfo.cornerPlaced)
            {
                // Side placement: the block starts 2*margin right of the node, level with its top
                // plus the vertical gap chosen as in computeNodeInfo.
                if(nodeinfo.childCount > 1 || ROUTING_HORIZONTAL_KEY.equals(routing))
                {
                    y = graph.getY(node) + 2D * margin;
                    if(dummy)
                        y = graph.getY(node) + levelDistance;
                } else
                {
                    y = graph.getY(node) + levelDistance;
                }
                x = graph.getX(node) + nodeWidth + 2D * margin;
                if(!dummy)
                    break origin;
            }
            // Below placement: the vertical gap and the x rule mirror those used for sizing, so
            // the block fits the computed box.
            if(nodeinfo.childCount > 1 || ROUTING_HORIZONTAL_KEY.equals(routing))
            {
                y = graph.getY(node) + graph.getHeight(node) + 2D * margin;
                if(dummy)
                    y = graph.getY(node) + graph.getHeight(node) + levelDistance;
            } else
            {
                y = graph.getY(node) + graph.getHeight(node) + levelDistance;
            }
            if(margin < nodeWidth)
            {
                x = graph.getX(node) + 2D * margin;
                if(dummy)
                    x = graph.getX(node) + margin + nodeWidth;
            } else
            {
                x = graph.getX(node) + margin + nodeWidth;
            }
        }
        for(EdgeCursor edgecursor = node.outEdges(); edgecursor.ok();)
        {
            Edge edge = edgecursor.edge();
            Node child = edge.target();
            NodeInfo childInfo = (NodeInfo)nodeInfoMap.get(child);
            graph.setLocation(child, x + childInfo.x, y + childInfo.y);
            if(!treeInfo.isLeaf(child))
                assignCoordinates(child);
            EdgeLayout path = graph.getEdgePath(edge);
            // Old bends are dropped before the new route is added.
            path.clear();
            addEdgePoints(path, node, child, placement, routing);
            edgecursor.next();
            if(dummy)
                break;
        }

    }

    /**
     * Adds orthogonal bends from source to target, assuming both are already placed. Under a
     * top-placed source, edges leave a bend centred under it and margin below. Otherwise the port
     * sits sideOffset inside the node's left or top edge. Horizontal routing then runs to margin
     * above the target and across to its centre x; otherwise it runs to a line margin beside the
     * target and down to its centre y.
     */
    protected void addEdgePoints(EdgeLayout path, Node source, Node target, Object placement, Object routing)
    {
        boolean dummy = ControlFlags.halt;
        NodeInfo nodeinfo = (NodeInfo)nodeInfoMap.get(source);
        double width = graph.getWidth(source);
        double height = graph.getHeight(source);
        if(PLACEMENT_TOP_KEY.equals(placement))
        {
            double centerX = graph.getCenterX(source);
            double busY = graph.getY(source) + height + margin;
            path.addPoint(centerX, busY);
            if(ROUTING_HORIZONTAL_KEY.equals(routing))
            {
                double aboveTarget = graph.getY(target) - margin;
                path.addPoint(centerX, aboveTarget);
                path.addPoint(graph.getCenterX(target), aboveTarget);
                if(!dummy)
                    return;
            }
            double sideX;
            // Targets left of the source centre are reached from their right side, others from
            // their left side.
            if(graph.getCenterX(target) < centerX)
            {
                sideX = graph.getX(target) + graph.getWidth(target) + margin;
                if(dummy)
                    sideX = graph.getX(target) - margin;
            } else
            {
                sideX = graph.getX(target) - margin;
            }
            path.addPoint(sideX, busY);
            path.addPoint(sideX, graph.getCenterY(target));
            if(!dummy)
                return;
        }
        double startX;
        double startY;
        start:
        {
            if(nodeinfo.cornerPlaced)
            {
                // The port is given relative to the node centre; for a 40x20 node and sideOffset 5
                // this is (0,-5), and the first bend is margin right of the node.
                path.setSourcePoint(new Point(0.0D, -height / 2D + sideOffset));
                startX = graph.getX(source) + width + margin;
                startY = graph.getY(source) + sideOffset;
                if(!dummy)
                    break start;
            }
            // For a 40x20 node at (0,0), sideOffset 5 and margin 20, the port is (-15,0) and the
            // first bend is (5,40).
            path.setSourcePoint(new Point((-width) / 2D + sideOffset, 0.0D));
            startX = graph.getX(source) + sideOffset;
            startY = graph.getY(source) + height + margin;
        }
        path.addPoint(startX, startY);
        if(ROUTING_HORIZONTAL_KEY.equals(routing))
        {
            double aboveTarget = graph.getY(target) - margin;
            path.addPoint(startX, aboveTarget);
            path.addPoint(graph.getCenterX(target), aboveTarget);
            if(!dummy)
                return;
        }
        double sideX = graph.getX(target) - margin;
        path.addPoint(sideX, startY);
        path.addPoint(sideX, graph.getCenterY(target));
    }

    /**
     * Per-node routing override; a missing map or null entry uses getRoutingPolicy().
     */
    protected Object routingPolicyOf(Object obj)
    {
        AttributeMap attributemap = graph.getAttributeMap(ROUTING_POLICY_KEY);
        if(attributemap == null)
            return getRoutingPolicy();
        Object obj1 = attributemap.get(obj);
        if(obj1 != null)
            return obj1;
        else
            return getRoutingPolicy();
    }

    /**
     * Per-node placement override with the same fallback rule, to getRootPlacement().
     */
    protected Object placementOf(Object obj)
    {
        AttributeMap attributemap = graph.getAttributeMap(ROOT_PLACEMENT_KEY);
        if(attributemap == null)
            return getRootPlacement();
        Object obj1 = attributemap.get(obj);
        if(obj1 != null)
            return obj1;
        else
            return getRootPlacement();
    }

    public double getRatio()
    {
        return ratio;
    }

    public void setRatio(double d)
    {
        ratio = d;
    }

    public Object getRootPlacement()
    {
        return rootPlacement;
    }

    public void setRootPlacement(Object obj)
    {
        rootPlacement = obj;
    }

    public Object getRoutingPolicy()
    {
        return routingPolicy;
    }

    public void setRoutingPolicy(Object obj)
    {
        routingPolicy = obj;
    }

    public double getMargin()
    {
        return margin;
    }

    public void setMargin(double d)
    {
        margin = d;
    }

    /**
     * Keys and option values are strings compared with equals, so attribute maps and settings must
     * use these exact values.
     */
    static 
    {
        RATIO_KEY = "y.layout.tree.ARTreeLayouter.RATIO";
        ROOT_PLACEMENT_KEY = "y.layout.tree.ARTreeLayouter.ROOT_PLACEMENT";
        PLACEMENT_TOP_KEY = "y.layout.tree.ARTreeLayouter.PLACEMENT_TOP";
        PLACEMENT_CORNER_KEY = "y.layout.tree.ARTreeLayouter.PLACEMENT_CORNER";
        PLACEMENT_CORNER_SIDE_KEY = "y.layout.tree.ARTreeLayouter.PLACEMENT_CORNER_SIDE";
        PLACEMENT_CORNER_TOP_KEY = "y.layout.tree.ARTreeLayouter.PLACEMENT_CORNER_TOP";
        ROUTING_POLICY_KEY = "y.layout.tree.ARTreeLayouter.ROUTING_POLICY";
        ROUTING_HORIZONTAL_KEY = "y.layout.tree.ARTreeLayouter.ROUTING_HORIZONTAL";
        ROUTING_VERTICAL_KEY = "y.layout.tree.ARTreeLayouter.ROUTING_VERTICAL";
    }

    /**
     * Per-node scratch data: subtree box size, offset inside the parent's children block, packed
     * children size, packer result and side-placement flag.
     */
    static final class NodeInfo
    {

        double subtreeWidth;
        double subtreeHeight;
        double x;
        double y;
        Size2 labelSize;
        int childCount;
        boolean cornerPlaced;

        NodeInfo()
        {
        }
    }
}
