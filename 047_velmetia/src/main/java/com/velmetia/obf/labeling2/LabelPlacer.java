/*
 * Assigns graph nodes to columns and derives, for each node, a rectangle its label may occupy.
 * arrange gives every node a LabelNode inside an ElementLookup context, excludes sites, marked
 * (label-mode) nodes and self-loops from a TopologicalSorter, and lets a LayerAssigner fill a
 * LayerList. It then includes the marked nodes again for a LayerSequencer pass and records each
 * node's column and, per column, the extent, height and mean center of its unmarked nodes.
 * labelBox reads those arrays, so it must run after arrange; it fits a box between the nearest
 * non-empty neighbouring columns and takes its horizontal span from nodeBounds. LayerList and the
 * label-node classes are the column and node-info model the layering code writes through.
 */
package com.velmetia.obf.labeling2;

import com.velmetia.labels.NodeBox;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.ChainLink;
import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeIntMap;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.PointList;
import com.velmetia.obf.envelope.Envelope;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.obf.index.SiteIndex;
import com.velmetia.obf.hierarchic.LayerAssigner;
import com.velmetia.obf.hierarchic.OrderingPolicy;
import com.velmetia.obf.layout.LayerItem;
import com.velmetia.obf.layout.ParentInfo;
import com.velmetia.obf.layout.Representative;
import com.velmetia.obf.layout.Element;
import com.velmetia.obf.layout.Layer;
import com.velmetia.obf.layout.LayerSequencer;
import com.velmetia.obf.layout.LayoutConfig;
import com.velmetia.obf.layout.LayoutContext;
import com.velmetia.layout2.SortKey;
import com.velmetia.obf.layout.NodeInfo;
import com.velmetia.obf.algorithms.TopologicalSorter;
import com.velmetia.obf.util.ArrayWrappers;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Assigns the nodes of a graph to columns and computes the box available to each node's label.
 */
class LabelPlacer
{
    /**
     * Added on every side of the bounding box in nodeBounds, together with the margin and the
     * label size.
     */
    private static final double PADDING = 100;

    /**
     * Layout context backed by the two maps built in arrange: node to LabelNode and edge to
     * Element; each lookup casts what the map holds.
     */
    private final static class ElementLookup implements LayoutContext
    {
        DoubleMap infos;
        EdgeIntMap edgePoints;

        public ElementLookup(DoubleMap infos, EdgeIntMap edgePoints) {
            this.infos = infos;
            this.edgePoints = edgePoints;
        }

        public Element getElement(Edge e)
        {
            return (Element)edgePoints.get(e);
        }

        public NodeInfo getNodeInfo(Node n)
        {
            return (NodeInfo)infos.get(n);
        }
    }

    /**
     * A simple list of columns
     */
    private final static class LayerList implements Layer
    {
        /** Contains layer entries */
        final List entries = new ArrayList();
        /** The common layout context */
        final LayoutContext context;
        /** Indicates whether the indices need to be updated */
        boolean dirty;

        /**
         * A column: its ordered nodes and its edges. index caches the column's place in the
         * LayerList and is only correct after updateIndices when the list is dirty.
         */
        final class LayerEntry implements LayerItem
        {
            /** The index of the column that this entry represents */
            int index;

            /** The type of the column that this entry represents */
            byte type;

            /** The list of nodes in this column */
            NodeList nodes = new NodeList();

            /** The list of corresponding edges in this column */
            EdgeList edges = new EdgeList();

            /**
             * The position is the list size before appending, so nodes added in turn get positions
             * 0, 1, 2 and so on; the node must already have a LabelInfo in the context.
             */
            public void addNode(Node node)
            {
                LabelInfo li = (LabelInfo)context.getNodeInfo(node);
                li.setLayer(this);
                li.setPosition(nodes.size());
                nodes.add(node);

            }

            public int getIndex()
            {
                // Inserting or removing a non-last entry only sets dirty, so all indices are
                // renumbered here on the first read afterwards.
                if(dirty) updateIndices();
                return index;
            }

            public void remove()
            {
                // LayerList.remove sets a removed entry's index to -1 and updateIndices never
                // touches it again, so a second remove fails here instead of removing another
                // column.
                if(index<0) {
                    throw new IllegalStateException();
                }
                LayerList.this.remove(getIndex());
            }

            public LayerEntry(byte type, int index)
            {
                super();
                this.index = index;
                this.type = type;
            }

            /**
             * No representative is kept: the setter ignores its argument and this getter returns
             * null.
             */
            public Representative getRepresentative()
            {
                return null;
            }

            public void setRepresentative(Representative rep)
            {
            }

            public NodeList getPoints()
            {
                return nodes;
            }

            public byte getType()
            {
                return type;
            }

            public void setPoints(PointList order)
            {
                // The order must hold as many nodes as the column; nodes are written into the
                // existing cells in order and renumbered, e.g. order [c, a, b] gives positions
                // c=0, a=1, b=2.
                if(order.size()!=nodes.size()) {
                      throw new IllegalArgumentException();
                  }
                int i = 0;
                for(ChainLink src = order.firstCell(), dst = nodes.firstCell();  src!=null;  src = src.succ(), dst = dst.succ()) {
                  Node node = (Node)src.getValue();
                    dst.setValue(node);
                      ((LabelInfo)context.getNodeInfo(node)).setPosition(i++);
            }

            }
            /** Removes a node from this layer (without destroying its element) */
            public void removeNode(Node node)
            {
                // Nodes other than the removed one are renumbered consecutively in list order.
                int i = 0;
                for(ChainLink cell = nodes.firstCell(); cell!=null; cell = cell.succ()) {
                    Node n = (Node)cell.getValue();
                    if(n==node) {
                        nodes.removeCell(cell);
                    } else {
                        ((LabelInfo)context.getNodeInfo(n)).setPosition(i++);
                    }
                }
            }

            public PointList getEdges()
            {
                return edges;
            }

            public void addEdge(Edge e)
            {
                edges.add(e);
            }
        }

        LayerList(LayoutContext context)
        {
            super();
            this.context = context;
        }

        public Layer createEmpty()
        {
            return new LayerList(context);
        }

        public LayerEntry get(int index)
        {
            return (LayerEntry)entries.get(index);
        }

        /**
         * Inserting before the end shifts later entries, so dirty is set; appending at position ==
         * size keeps every index correct and leaves dirty alone; a position past the end throws.
         */
        public LayerEntry insert(byte columnType, int position)
        {
            if(entries.size()>position) {
                LayerEntry newEntry = new LayerEntry(columnType, position);
                entries.add(position, newEntry);
                dirty = true;
                return newEntry;
            } else if(entries.size()==position) {
                LayerEntry newEntry = new LayerEntry(columnType, position);
                entries.add(newEntry);
                return newEntry;
            } else {
                throw new IndexOutOfBoundsException();
            }
        }

        public void remove(int index)
        {
            // Removing the last entry leaves the other indices correct, so only an earlier removal
            // marks the list dirty.
            if(index < (entries.size()-1)) {
                dirty = true;
            }
            ((LayerEntry)entries.remove(index)).index = -1;
        }

        public int size()
        {
            return entries.size();
        }

        void updateIndices()
        {
            // Renumbers entries 0..size-1 in list order, e.g. after inserting at 0 into [A, B] the
            // entries become new=0, A=1, B=2.
            if(dirty) {
                for(int i = 0; i<entries.size(); i++) {
                    ((LayerEntry)entries.get(i)).index = i;
                }
                dirty = false;
            }
        }
    }

    /**
     * Base node info whose layer and position are written by LayerEntry; bends, ranges, anchors
     * and owners are absent or throw UnsupportedOperationException here.
     */
    private abstract static class AbstractLabelNode implements LabelInfo
    {
        /**
         * Constructor with effective parameters
         * @param parent The parent
         * @param slot The slot
         */
        AbstractLabelNode(ParentInfo parent, SortKey slot)
        {
            this.parent = parent;
            this.slot = slot;
        }

        /** The owning node */
        Node node;

        /** The layer */
        LayerList.LayerEntry layer;

        /** The position within the layer */
        int position;

        /** The parent model */
        final ParentInfo parent;

        public LayoutConfig.Side getSide()
        {
            return LayoutConfig.Side.DEFAULT;
        }

        /** The slot */
        SortKey slot;
        /**
         * @see NodeInfo#sameLayerEdgeCount()
         */
        public int sameLayerEdgeCount()
        {
            return 0;
        }

        /**
         * @see NodeInfo#getRange(int)
         */
        public Envelope getRange(int side)
        {
            return null;
        }

        /**
         * @see NodeInfo#createRange(int, NodeBox)
         */
        public Envelope createRange(int side, NodeBox bb)
        {
            throw(new UnsupportedOperationException());
        }

        public final SortKey getSlot()
        {
            return slot;
        }

        public final ParentInfo getParent()
        {
            return parent;
        }

        public Edge getAnchor()
        {
            throw new UnsupportedOperationException();
        }

        public Node getOwner()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * Valid only after setLayer; reading the index from the entry makes it follow later
         * inserts and removals of columns.
         */
        public int getLayer()
        {
            return layer.getIndex();
        }

        public Node getRelatedNode()
        {
            return null;
        }

        public int getPosition()
        {
            return position;
        }

        public void setAnchor(Edge anchor)
        {
            throw new UnsupportedOperationException();
        }

        public void setOwner(Node owner)
        {
            throw new UnsupportedOperationException();
        }

        public void setLayer(LayerList.LayerEntry layer)
        {
            this.layer = layer;
        }

        public void setPosition(int position)
        {
            this.position = position;
        }

        public Layer getSubLayers()
        {
            return null;
        }

        public Object getData()
        {
            return null;
        }

        public Object getGroup()
        {
            return null;
        }

        /**
         * @see LabelInfo#setSlot(SortKey)
         */
        public void setSlot(SortKey slot)
        {
            this.slot = slot;
        }

        public Node getNode()
        {
            return node;
        }

        public void setNode(Node n)
        {
            this.node = n;
        }

        public Object getKey()
        {
            return node;
        }

        /**
         * @see NodeInfo#sameLayerEdges()
         */
        public ChainLink sameLayerEdges()
        {
            return null;
        }

        /**
         * @see LabelInfo#removeBend(ChainLink)
         */
        public void removeBend(ChainLink bendPoint)
        {
            throw new UnsupportedOperationException();
        }

        /**
         * @see LabelInfo#addBend(Edge)
         */
        public ChainLink addBend(Edge bendAnchor)
        {
            throw new UnsupportedOperationException();
        }
    }


    /**
     * Node info created for every node in arrange; adds a side, a lazily created bend list and up
     * to four cached ranges.
     */
    private static class LabelNode extends AbstractLabelNode implements LabelInfo
    {
        /**
         * Constructor with effective parameters
         * @param parent The parent
         * @param slot The slot
         */
        LabelNode(ParentInfo parent, SortKey slot, LayoutConfig.Side side)
        {
            super(parent, slot);
            // A null side falls back to DEFAULT, so getSide never returns null.
            if(side==null) {
                side = LayoutConfig.Side.DEFAULT;
            }
            this.side = side;
        }

        /**
         * @see NodeInfo#getSide()
         */
        public LayoutConfig.Side getSide()
        {
            return side;
        }

        public byte getType()
        {
            return 0;
        }

        /** side of label */
        final LayoutConfig.Side side;

        /**
         * The list of edges added as bends of this node.
         */
        PointList bends;

        /**
         * @see NodeInfo#sameLayerEdges()
         */
        public ChainLink sameLayerEdges()
        {
            return (bends!=null) ? bends.firstCell() : null;
        }

        /**
         * @see LabelInfo#addBend(Edge)
         */
        public ChainLink addBend(Edge bendAnchor)
        {
            // The bend list is created on the first addBend; until then sameLayerEdges returns
            // null and sameLayerEdgeCount returns 0.
            if (bends == null) {
                bends = new PointList();
            }
            return bends.append(bendAnchor);
        }

        /**
         * @see LabelInfo#removeBend(ChainLink)
         */
        public void removeBend(ChainLink bendPoint)
        {
            // Needs a cell returned by addBend on this node; before any addBend the list is null.
            bends.removeCell(bendPoint);
        }

        Envelope[] ranges;

        /**
         * @see NodeInfo#sameLayerEdgeCount()
         */
        public int sameLayerEdgeCount()
        {
            return(bends!=null ? bends.size() : 0);
        }

        /**
         * @see NodeInfo#getRange(int)
         */
        public Envelope getRange(int side)
        {
            if(ranges==null) {
                return null;
            } else {
                return(ranges[side]);
            }
        }

        /**
         * @see NodeInfo#createRange(int, NodeBox)
         */
        public Envelope createRange(int side, NodeBox bb)
        {
            // One Envelope per side 0..3, created on first request and reused afterwards. Any other
            // side throws ArrayIndexOutOfBoundsException.
            if(ranges==null) {
                ranges = new Envelope[4];
            }
            if(ranges[side]==null) {
                // Sides 0 and 2 use the box width, sides 1 and 3 its height; the third argument is
                // 0 for sides 0 and 3, the box height for side 2 and the box width for side 1.
                switch(side) {
                    case 0:
                    ranges[side] = new Envelope(0.0,bb.getWidth(),0.0);
                    break;
                    case 1:
                    ranges[side] = new Envelope(0.0,bb.getHeight(),bb.getWidth());
                    break;
                    case 2:
                    ranges[side] = new Envelope(0.0,bb.getWidth(),bb.getHeight());
                    break;
                    case 3:
                    ranges[side] = new Envelope(0.0,bb.getHeight(),0.0);
                    break;
                }
            }
              return ranges[side];
        }
    }

    /**
     * interface LabelInfo
     * <p>
     * Provides mutator methods not included in the NodeInfo interface.
     * </p>
     */
    private static interface LabelInfo extends NodeInfo
    {
        /**
         * Called by LayerEntry.addNode; with setPosition it is how a column records a node's
         * place.
         */
        public void setLayer(LayerList.LayerEntry layer);

        public void setPosition(int position);

        public void setNode(Node node);

        public void setSlot(SortKey slot);

        public ChainLink addBend(Edge anchor);

        public void removeBend(ChainLink bendPoint);
    }

    /**
     * The top of the unmarked nodes of each column
     */
    private double[] layerTop;
    /**
     * Bottom edge (y plus height) of the unmarked nodes of each column; it starts at the graph's
     * min y so the first unmarked node replaces it.
     */
    private double[] layerBottom;
    /**
     * After arrange this holds the mean center y of the unmarked nodes, not a sum; it stays 0 for
     * columns without any.
     */
    private double[] layerCenterSum;
    /**
     * True only for columns with at least one unmarked node; labelBox uses only such columns as
     * neighbours.
     */
    private boolean[] layerHasNodes;
    /**
     * The greater of the tallest node in the column (marked ones included) and the unmarked nodes'
     * top-to-bottom span; labelBox adds it for each skipped empty column.
     */
    private double[] layerHeight;

    /**
     * Column index per node after arrange, -1 for nodes that no column lists; labelBox returns
     * null for those.
     */
    private DoubleMap nodeLayers;
    /**
     * Gap kept between a label box and a neighbouring column, also part of the padding in
     * nodeBounds.
     */
    private double margin;

    /**
     * Constructs a new LabelPlacer.
     */
    LabelPlacer(double margin)
    {
        this.margin = margin;
    }

    /**
     * Assigns the nodes of the graph to columns and records the vertical extent of each column.
     */
    public void arrange(GraphLayoutBase lg, SiteIndex sites)
    {
        // Every node starts at column -1 and gets a LabelNode, so the layering code can read and
        // write layer and position through the context.
        DoubleMap infos = nodeLayers = ArrayWrappers.newNodeMap();
        Rectangle2D boundsCache = lg.getBoundingBox();

        DoubleMap infoMap = ArrayWrappers.newNodeMap();
        EdgeIntMap edgePoints = ArrayWrappers.newEdgeMap();
        ElementLookup context = new ElementLookup(infoMap, edgePoints);

        for(NodeCursor nc = lg.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            infos.setInt(nc.node(), -1);
            LabelNode ln = new LabelNode(null, null, null);
            ln.setNode(n);
            infoMap.set(n, ln);
        }

        LayerList layerIn = new LayerList(context);

        // exclude the sites and the marked nodes, collecting the latter
        AttributeMap labelMode = lg.getDataProvider(Labeler.LABEL_MODE_KEY);
        TopologicalSorter ts = new TopologicalSorter(lg);

        NodeList sinks = new NodeList();
        for(NodeCursor nc = lg.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            // Sites are excluded outright; marked nodes are excluded from layer assignment but
            // collected so they can be included again before sequencing.
            if(sites.contains(n)) {
                ts.exclude(n);
            } else if(labelMode.getBool(n)) {
                sinks.add(n);
                ts.exclude(n);
            }
        }

        for(EdgeCursor ec = lg.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if(e.isSelfLoop()) {
                ts.excludeEdge(e);
            }
        }

        // assign the columns
        LayerAssigner hierarchicLayout = new LayerAssigner();

        hierarchicLayout.setMinimumDistance(30);
        hierarchicLayout.assignLayers(lg, layerIn, context);

        // include the marked nodes again
        ts.include(sinks, true);

        for(EdgeCursor ec = lg.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if(e.isSelfLoop()) {
                ts.excludeEdge(e);
            }
        }

        // order the columns with the marked nodes registered
        lg.addDataProvider(LayoutConfig.MARKER_KEY, labelMode);
        // The label-mode map is registered under MARKER_KEY only for this sequencing call and
        // removed right after it.
        new LayerSequencer(new OrderingPolicy()).sequence(lg, layerIn, context);
        lg.removeDataProvider(LayoutConfig.MARKER_KEY);

        layerTop = new double[layerIn.size()];
        layerBottom = new double[layerIn.size()];
        layerHeight = new double[layerIn.size()];
        layerCenterSum = new double[layerIn.size()];
        layerHasNodes = new boolean[layerIn.size()];

        for(int i = 0; i<layerIn.size(); i++) {
            LayerList.LayerEntry le = layerIn.get(i);
            // Top starts at the bounds' max y and bottom at min y, so the first unmarked node sets
            // both; a column of only marked nodes keeps these inverted values and has
            // layerHasNodes false.
            layerTop[i] = boundsCache.getMaxY();
            layerBottom[i] = boundsCache.getMinY();

            //calculate columns's vertical range
            int count = 0;
            for(NodeCursor nc = le.getPoints().nodes(); nc.ok(); nc.next()) {
                Node n = nc.node();
                // Height counts every node, but top, bottom and center use only unmarked ones;
                // e.g. unmarked nodes at y 10 height 20 and y 50 height 30 give top 10, bottom 80,
                // height 70 and mean center (20 + 65) / 2 = 42.5.
                layerHeight[i] = Math.max(layerHeight[i], lg.getHeight(n));
                nodeLayers.setInt(n, i);
                if(!labelMode.getBool(n)) {
                    count++;
                    layerCenterSum[i] += lg.getCenterY(n);
                    layerTop[i] = Math.min(layerTop[i], lg.getY(n));
                    layerBottom[i] = Math.max(layerBottom[i], lg.getY(n)+lg.getHeight(n));
                    layerHeight[i] = Math.max(layerHeight[i], layerBottom[i]-layerTop[i]);
                }
            }
            if(count>0) {
                layerHasNodes[i] = true;
                layerCenterSum[i] = layerCenterSum[i]/count;
            }
        }

        // All exclusions on the sorter are undone once the columns are recorded.
        ts.restoreAll();
    }

    /**
     * Column of n from the last arrange, or -1.
     */
    public int layerOf(Node n)
    {
        return nodeLayers.getInt(n);
    }

    /**
     * The vertical range comes from the nearest non-empty columns on either side and the
     * horizontal span from nodeBounds; returns null for nodes without a column.
     */
    public Rectangle2 labelBox(Node n, GraphLayoutBase lg, DoubleMap labelBounds)
    {
        int column = nodeLayers.getInt(n);

        if(column<0) {
            return null;
        }

        // Without a neighbouring column the limits fall back to the min and max y of this padded
        // box.
        Rectangle2D niBox = nodeBounds(lg, n, labelBounds);
        double before = niBox.getMinY();
        double beforeCenter = niBox.getMinY();
        boolean inBefore = false;

        // The nearest earlier column with unmarked nodes sets the lower limit just past its
        // bottom, e.g. bottom 200 and margin 10 give before = 210.
        for(int i = column-1; i>=0; i--) {
            if(layerHasNodes[i]) {
                before = layerBottom[i]+margin;
                beforeCenter = layerCenterSum[i];
                inBefore = true;
                break;
            }
        }

        double after = niBox.getMaxY();
        double afterCenter = niBox.getMaxY();
        double height = 0;

        // The nearest later column sets the upper limit; each empty column skipped first adds its
        // height plus margin, e.g. an empty column of height 40 and then a top of 300 with margin
        // 10 give after = 290 and height = 50.
        for(int i = column+1; i<layerHasNodes.length; i++) {
            if(layerHasNodes[i]) {
                after = layerTop[i]-margin;
                afterCenter = layerCenterSum[i];
                break;
            } else {
                height += layerHeight[i]+margin;
            }
        }

        // With no earlier neighbour, all four limits move up by the accumulated height of the
        // skipped empty columns.
        if(!inBefore) {
            before -= height;
            beforeCenter -= height;
            after -= height;
            afterCenter -= height;
        }

        // If the gap is not taller than the node, the range between the neighbouring centers is
        // used when it is; otherwise a box of node height is centred on their midpoint, e.g.
        // centers 100 and 130 with height 40 give center = (100 - 130 + 40) * 0.5 = 5 and a box
        // from 95 to 135 around 115.
        if(after-before<=lg.getHeight(n)) {
            // not enough room between the neighbouring columns
            if(afterCenter-beforeCenter>lg.getHeight(n)) {
                return new Rectangle2(niBox.getX(), beforeCenter, niBox.getWidth(), afterCenter-beforeCenter);
            } else {
                // center the label between the neighbouring column centers
                double center = (beforeCenter-afterCenter+lg.getHeight(n))*0.5;
                return new Rectangle2(niBox.getX(), beforeCenter-center, niBox.getWidth(), lg.getHeight(n));
            }
        } else {
            // E.g. before 210, after 290 and node height 50 give a box at y 210 with height 80.
            return new Rectangle2(niBox.getX(), before, niBox.getWidth(), after-before);
        }
    }

    /**
     * Bounding box of the node boxes selected by mapped (all nodes when mapped is null), grown on
     * each side by margin, PADDING and the label size of n, e.g. x from 0 to 100 with margin 10
     * and label width 20 gives x = -130 and width 360; with no selected node it is a label-sized
     * box at the origin.
     */
    private Rectangle2D nodeBounds(GraphLayoutBase lg, Node n, AttributeMap mapped)
    {
        Size2 ls = lg.getLabelSize(n);
        double bbminx = Double.MAX_VALUE;
        double bbmaxx = -Double.MAX_VALUE;
        double bbminy = Double.MAX_VALUE;
        double bbmaxy = -Double.MAX_VALUE;

        boolean valid = false;

        for(NodeCursor nc = lg.nodes(); nc.ok(); nc.next()) {
            if(mapped==null || mapped.getBool(nc.node())) {
                NodeBox bb = lg.getNodeBox(nc.node());
                bbminx = Math.min(bbminx, bb.getX());
                bbminy = Math.min(bbminy, bb.getY());
                bbmaxx = Math.max(bbmaxx, bb.getX()+bb.getWidth());
                bbmaxy = Math.max(bbmaxy, bb.getY()+bb.getHeight());
                valid = true;
            }
        }

        if(valid) {
            return new Rectangle2D.Double(bbminx-margin-ls.getWidth()-PADDING, bbminy-margin-ls.getHeight()-PADDING,
                                      bbmaxx-bbminx+2.0*(margin+PADDING+ls.getWidth()), bbmaxy-bbminy+2.0*(margin+PADDING+ls.getHeight()));
        } else {
            return new Rectangle2D.Double(0, 0, ls.getWidth(), ls.getHeight());
        }
    }
}
