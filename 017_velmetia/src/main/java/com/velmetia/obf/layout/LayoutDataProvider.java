/*
 * Adapts a finished layout graph to the diagram GraphPolicy view, so diagram code can read back
 * node boxes, edges, bend points and per-bond anchor boxes. Only the read side works: the
 * request-building methods and the node and connection classification queries throw
 * UnsupportedOperationException. getHostBounds builds on getConnections and getConnectionAnchors,
 * which in turn use computeEdgeSection to position each bond's box.
 */
package com.velmetia.obf.layout;

import com.velmetia.diagrams.connection.Anchor;
import com.velmetia.diagrams.connection.GraphPolicy;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.labels.Bond;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.NodeBox;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

public class LayoutDataProvider implements GraphPolicy<Node, Edge> {
    
    /**
     * This is the layout graph that every query reads from; it is set once in the constructor and
     * never replaced.
     */
    private final GraphLayoutBase context;


    public LayoutDataProvider(GraphLayoutBase context) {
        this.context = context;
    }

    /**
     * A fresh rectangle is built from the node's layout box on each call, copying the values
     * rather than sharing an object.
     */
    public com.velmetia.diagrams.util.Rectangle getBounds(Node node) {
        NodeBox nodeData = this.context.getNodeLayout(node);
        com.velmetia.diagrams.util.Rectangle bbox = UtilFactory.eINSTANCE.createRectangle();
        bbox.setX(nodeData.getX());
        bbox.setY(nodeData.getY());
        bbox.setWidth(nodeData.getWidth());
        bbox.setHeight(nodeData.getHeight());
        return bbox;
    }

    public boolean isExternal(Node node) {
        throw new UnsupportedOperationException();
    }

    public boolean isExcluded(Node node) {
        throw new UnsupportedOperationException();
    }

    /**
     * Nodes report no child anchors; only edges produce anchors in this provider.
     */
    public Collection<Anchor<Node>> getChildAnchors(Node node) {
        return Collections.emptyList();
    }
    
    public Collection<Node> getChildren() {
        // Arrays.asList returns a fixed-size view backed by the node array, so adding or removing
        // through it throws.
        Collection<Node> nodes = Arrays.asList(this.context.getNodeArray());
        return nodes;
    }

    public Collection<Edge> getConnections() {
        Collection<Edge> edges = this.context.getEdgeList();
        return edges;
    }
    
    public Node getSourcePart(Edge edge) {
        // The cast expects the context to store Node objects as edge ends; any other object fails
        // with a ClassCastException.
        Object source = this.context.getSource(edge);
        return (Node) source;
    }

    public Node getTargetPart(Edge edge) {
        Object target = this.context.getTarget(edge);
        return (Node) target;
    }

    /**
     * Produces one anchor per bond of the edge. The anchor's origin comes from the placement
     * computed for that bond, and its width and height come from the bond's own box. For example,
     * a bond box of 40 by 12 with a placement origin of (100, 50) gives an anchor at (100, 50)
     * sized 40 by 12. An edge with no bonds yields an empty list.
     */
    public Collection<Anchor<Node>> getConnectionAnchors(Edge edge) {
        List<Anchor<Node>> portLocators = new ArrayList<Anchor<Node>>();
        
        Bond[] ports = this.context.getEdgePorts(edge);
        for (int port_i = 0; port_i < ports.length; port_i++) {
            Point pd = computeEdgeSection(this.context, edge, ports[port_i]);
            Rectangle2 bounds = ports[port_i].getBox();
            com.velmetia.diagrams.util.Rectangle llb = UtilFactory.eINSTANCE.createRectangle();
            llb.setX(pd.x);
            llb.setY(pd.y);
            llb.setWidth(bounds.getWidth());
            llb.setHeight(bounds.getHeight());
            portLocators.add(new Anchor<Node>(llb));
        }

        return portLocators;
    }

    public boolean isRelevantConnection(Edge edge) {
        throw new UnsupportedOperationException();
    }

    public Collection<Located> getConnectionPoints(Edge edge) {
        // Each bend point is copied into a new Located. The list keeps the bend order and is empty
        // when the edge has no bend points.
        Point[] bendPoints = this.context.getBendPoints(edge).getPoints();
        List<Located> lpList = new ArrayList<Located>();
        
        for (int bend_i = 0; bend_i < bendPoints.length; bend_i++) {
            Located lp = UtilFactory.eINSTANCE.createLocated();
            lp.setX(bendPoints[bend_i].x);
            lp.setY(bendPoints[bend_i].y);
            lpList.add(lp);
        }
        
        return lpList;
    }

    public com.velmetia.diagrams.util.Rectangle getHostBounds() {
        // The graph's bounding box is widened by every edge anchor box, so anchors that reach past
        // the nodes still fall inside the result.
        Rectangle graphBounds = this.context.getBoundingBox();

        Collection<Edge> edges = this.getConnections();
        for (Edge edge : edges) {
            Collection<Anchor<Node>> boxes = this.getConnectionAnchors(edge);
            for (Anchor<Node> portlocator : boxes) {
                com.velmetia.diagrams.util.Rectangle llb = portlocator.getPoint();
                // Values are truncated to int for java.awt.Rectangle. A box at x 10.7 with width
                // 5.9 is therefore added as x 10 with width 5.
                graphBounds.add(new Rectangle((int) llb.getX(), (int) llb.getY(), (int) llb.getWidth(), (int) llb.getHeight()));
            }
        }

        com.velmetia.diagrams.util.Rectangle layoutBounds = UtilFactory.eINSTANCE.createRectangle();
        layoutBounds.setX(graphBounds.x);
        layoutBounds.setY(graphBounds.y);
        layoutBounds.setWidth(graphBounds.width);
        layoutBounds.setHeight(graphBounds.height);
        return layoutBounds;
    }

    /**
     * Does nothing, since every query reads the context directly and there is no copied state to
     * capture.
     */
    public void snapshotChildren() {
    }
    
    public Collection<AbstractConnectionEditPart> getConnectionParts() {
        throw new UnsupportedOperationException();
    }

    /**
     * Asks the bond's edge label model where a box of the bond's size goes, given the edge's
     * layout, both end nodes' layouts and the bond's user object. Only the origin of the resulting
     * bounds is returned, because the caller takes the size from the bond's box.
     */
    private Point computeEdgeSection(GraphLayoutBase graph, Edge edge, Bond port) {
        return port.getEdgeLabelModel().getLabelPlacement(port.getSize(), graph.getEdgeLayout(edge), graph.getNodeLayout(edge.getSourceNode()),
                graph.getNodeLayout(edge.getTargetNode()), port.getUserObject()).getBounds().getOrigin();
    }

    /**
     * The request methods reject every call, so this provider can only report layout results, not
     * record changes.
     */
    @Override
    public void addLocationRequest(Node node, com.velmetia.diagrams.util.Rectangle bbox, org.eclipse.draw2d.geometry.Point centerLocation) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addResizeRequest(Node node, com.velmetia.diagrams.util.Rectangle origBBox, com.velmetia.diagrams.util.Rectangle newBBox) {
        throw new UnsupportedOperationException();
    }
    

    @Override
    public void addBendpointRequests(Edge edge, PointList bendPoints, com.velmetia.diagrams.util.Rectangle sourceBBox, com.velmetia.diagrams.util.Rectangle targetBBox) {
        throw new UnsupportedOperationException();
    }

}
