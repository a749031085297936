/*
 * Ties a value and its owning NodeLabelPlacer to a node rectangle and a LabelBox route, and keeps
 * the source Node alongside them.
 */
package com.velmetia.labels;

import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Node;

public class ElementBinding implements EdgeInfo {
    private NodeLabelPlacer owner;
    private Object value;
    private Rectangle2 node;
    private Node source;

    private LabelBox route;

    public ElementBinding(NodeLabelPlacer owner, Object value, Rectangle2 node, Node source) {
        this.owner = owner;
        this.value = value;
        this.node = node;
        this.source = source;
        // The route is built from the node rectangle, so both start out describing the same area.
        this.route = new LabelBox(node);
    }

    public ElementBinding(NodeLabelPlacer owner, Object value, LabelBox route, Node source) {
        this.owner = owner;
        this.value = value;
        // Here the rectangle is taken from the given route instead, so route must not be null.
        this.node = route.getRectangle();
        this.route = route;
        this.source = source;
    }

    public Rectangle2 getNode() {
        return node;
    }

    public LabelBox getRoute() {
        return route;
    }

    public NodeLabelPlacer getOwner() {
        return owner;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public Node getSource() {
        return source;
    }
}
