/*
 * Runs a delegate layout, then moves each layer's nodes vertically so that each node's alignment
 * point (center y plus an offset read from a graph attribute) lies on one line for that layer.
 * applyLayout calls the delegate before alignNodes, because alignNodes reads the boxes the
 * delegate leaves. alignNodes carries each layer's change in height forward into the placement of
 * the layers after it.
 */
package com.velmetia.layout.hierarchic;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.layout.AbstractLayout;
import com.velmetia.layout.Layout;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.util.Accessor;

/**
 * Wraps another LayoutAlgorithm: the delegate lays out the layers, then this class lines up the
 * nodes of each layer on their alignment points. setFixedNodes and the spacing setters pass straight
 * to the delegate.
 */
public class AlignmentLayerWrapper implements Layout
{

    private Layout delegate;
    /**
     * Key of the graph attribute that holds each node's alignment offset; getAlignmentOffset reads
     * it from the node's own graph.
     */
    public static final Object ALIGNMENT_KEY = "y.layout.hierarchic.AlignmentDrawer.NODE_ALIGNMENT_POINT_DPKEY";

    public AlignmentLayerWrapper(Layout delegate)
    {
        // Rejecting null here makes a missing delegate fail at construction, not at the first
        // applyLayout or setter call.
        if(delegate == null)
            throw new NullPointerException();
        else
            this.delegate = delegate;
    }

    // Moves the nodes of each layer vertically so that their alignment points share one line,
    // shifting the following layers by the extra height this needs.
    protected void alignNodes(GraphLayoutBase graph, NodeList layers[])
    {
        double diff = 0.0D;
        int loops = AbstractLayout.flag;
        for(int i = 0; i < layers.length; i++)
        {
            NodeCursor cursor = layers[i].nodes();
            // Largest extent of the layer's nodes on each side of the alignment line: half the
            // height plus the offset, and half the height minus it.
            double halfHeight = 0.0D;
            double halfHeightRev = 0.0D;
            // These extreme starting values let the first node's box set min and max, the layer's
            // top and bottom before alignment.
            double min = 1.7976931348623157E+308D;
            double max = -1.7976931348623157E+308D;
            Node node;
            for(cursor.rewind(); cursor.isValid(); cursor.next())
            {
                node = cursor.node();
                Rectangle2 bbox = graph.getBox(node);
                min = Math.min(min, bbox.getY());
                max = Math.max(max, bbox.getY() + bbox.getHeight());
                double nam = getAlignmentOffset(node);
                halfHeight = Math.max(halfHeight, 0.5D * bbox.getHeight() + nam);
                halfHeightRev = Math.max(halfHeightRev, 0.5D * bbox.getHeight() - nam);
                if(loops != 0)
                    return;
            }

            // u is the layer's height once aligned, and refY sits halfHeight below the old top,
            // moved by diff. Take heights 20 and 40, offsets 0 and 5, both boxes spanning y 0 to
            // 40: halfHeight = 25, halfHeightRev = 15, u = 40, refY = 25.
            double u = halfHeight + halfHeightRev;
            double refY = min + diff + halfHeight;
            for(cursor.rewind(); cursor.isValid(); cursor.next())
            {
                node = cursor.node();
                double nam2 = getAlignmentOffset(node);
                // Center y becomes refY minus the offset, so center plus offset equals refY for
                // each node: in the example the centers go to 25 and 20. X is kept.
                graph.setCenter(node, graph.getCenterX(node), refY - nam2);
                if(loops != 0)
                    return;
            }

            // Adds how much taller the aligned layer is than before: in the example 40 - (40 - 0)
            // = 0, so later layers are not moved.
            diff += u - (max - min);
            if(loops != 0)
                break;
        }

    }

    private static final double getAlignmentOffset(Node node)
    {
        // Without the attribute every offset is 0, so the node centers themselves are aligned.
        AttributeMap map = node.getGraph().getAttribute(ALIGNMENT_KEY);
        return map != null ? map.getDouble(node) : 0.0D;
    }

    public void applyLayout(GraphLayoutBase graph, NodeList layers[], DataMap2 otter)
    {
        delegate.applyLayout(graph, layers, otter);
        alignNodes(graph, layers);
    }

    public void setFixedNodes(NodeMap map)
    {
        delegate.setFixedNodes(map);
    }

    public void setLayerDistance(double spacing)
    {
        delegate.setLayerDistance(spacing);
    }

    public void setNodeDistance(double spacing)
    {
        delegate.setNodeDistance(spacing);
    }

    public void setEdgeSpacing(double spacing)
    {
        delegate.setEdgeSpacing(spacing);
    }

    public void setBorderDistance(double spacing)
    {
        delegate.setBorderDistance(spacing);
    }


    public static final class HalfHeightLeft extends Accessor
    {

        public double getDouble(Object node)
        {
            Node n = (Node)node;
            return 0.5D * ((GraphLayoutBase)n.getGraph()).getHeight(n);
        }
    }

    /**
     * Returns minus half the node's width; NegHalfHeightRightCopy computes the same value.
     */
    public static final class NegHalfHeightLeft extends Accessor
    {

        public double getDouble(Object node)
        {
            Node n = (Node)node;
            return -0.5D * ((GraphLayoutBase)n.getGraph()).getWidth(n);
        }
    }

    public static final class NegHalfHeightRightCopy extends Accessor
    {

        public double getDouble(Object node)
        {
            Node n = (Node)node;
            return -0.5D * ((GraphLayoutBase)n.getGraph()).getWidth(n);
        }
    }

    /**
     * Returns minus half the node's height.
     */
    public static final class NegHalfHeightRight extends Accessor
    {

        public double getDouble(Object node)
        {
            Node n = (Node)node;
            return -0.5D * ((GraphLayoutBase)n.getGraph()).getHeight(n);
        }
    }

}
