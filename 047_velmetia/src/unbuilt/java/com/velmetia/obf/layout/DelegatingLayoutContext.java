/*
 * Wraps another LayoutState and forwards each overridden call to it unchanged, adding only a
 * four-slot Envelope array that is allocated on first request and then reused for the life of the
 * object.
 */
package com.velmetia.obf.layout;

import com.velmetia.obf.envelope.Envelope;
import com.velmetia.obf.graph.ChainLink;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeList;

/**
 * Layout state that delegates to another instance and provides a buffer of ranges.
 */
class DelegatingLayoutContext implements LayoutState {
    /**
     * Receives every forwarded call; assigned only in the constructor.
     */
    private LayoutState delegate;
    /**
     * Stays null until getBendBuffer first runs; its four slots start as null and are not filled
     * here, so callers own their contents.
     */
    private Envelope[] bendBuffer;

    /**
     * Instantiates a new instance.
     */
    public DelegatingLayoutContext(LayoutState delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns a lazily created buffer of four ranges.
     */
    public Envelope[] getBendBuffer() {
        // Later calls return this same array, so values written by one caller are seen by the
        // next.
        if (bendBuffer == null) {
            bendBuffer = new Envelope[4];
        }

        return bendBuffer;
    }

    @Override
    public void resetNode(Edge edge) {
        delegate.resetNode(edge);
    }

    @Override
    public ChainLink getChainLink() {
        return delegate.getChainLink();
    }

    @Override
    public SlotInfo getLayerInfo(int layer) {
        return delegate.getLayerInfo(layer);
    }

    @Override
    public double getLayerGap(int layer) {
        return delegate.getLayerGap(layer);
    }

    @Override
    public EdgeList getEdgeList() {
        return delegate.getEdgeList();
    }

    @Override
    public SlotInfo getNodeInfo(int layer) {
        return delegate.getNodeInfo(layer);
    }

    @Override
    public double getNodeGap(int layer) {
        return delegate.getNodeGap(layer);
    }

    @Override
    public SlotInfo getEdgeInfo(int layer) {
        return delegate.getEdgeInfo(layer);
    }

    @Override
    public double getEdgeGap(int layer) {
        return delegate.getEdgeGap(layer);
    }

    @Override
    public int getEdgeCount(int layer) {
        return delegate.getEdgeCount(layer);
    }
}
