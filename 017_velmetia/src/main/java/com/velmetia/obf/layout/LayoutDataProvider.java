package com.velmetia.obf.layout;

import com.velmetia.diagrams.util.LayoutBounds;
import com.velmetia.diagrams.util.LayoutPoint;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.obf.diagram.LayoutStep;
import com.velmetia.obf.diagram.PortDescriptor;
import com.velmetia.obf.engine.LayoutGraph;
import com.velmetia.obf.engine.NodeData;
import com.velmetia.obf.engine.Port;
import com.velmetia.obf.geometry.BoundsData;
import com.velmetia.obf.geometry.PointData;
import com.velmetia.obf.graph.EdgeRef;
import com.velmetia.obf.graph.NodeRef;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * Read-only view of a LayoutGraph as a LayoutStep. Every setter and several queries throw
 * UnsupportedOperationException, so a caller must not use it to write layout results back.
 */
public class LayoutDataProvider implements LayoutStep<NodeRef, EdgeRef> {
    
    private final LayoutGraph context;


    public LayoutDataProvider(LayoutGraph context) {
        this.context = context;
    }

    /**
     * Copies the node's position and size into a new LayoutBounds, so changing the result does not
     * move the node.
     */
    public LayoutBounds getNodeBounds(NodeRef node) {
        NodeData nodeData = this.context.getNodeData(node);
        LayoutBounds bbox = UtilFactory.eINSTANCE.createLayoutBounds();
        bbox.setX(nodeData.getX());
        bbox.setY(nodeData.getY());
        bbox.setWidth(nodeData.getWidth());
        bbox.setHeight(nodeData.getHeight());
        return bbox;
    }

    public boolean isNodeResizable(NodeRef node) {
        throw new UnsupportedOperationException();
    }

    public boolean isNodeSelectable(NodeRef node) {
        throw new UnsupportedOperationException();
    }

    public Collection<PortDescriptor<NodeRef>> getNodePorts(NodeRef node) {
        return Collections.emptyList();
    }
    
    public Collection<NodeRef> getNodes() {
        // Arrays.asList gives a fixed-size list backed by the returned array. Add and remove on it
        // throw.
        Collection<NodeRef> nodes = Arrays.asList(this.context.getNodeArray());
        return nodes;
    }

    public Collection<EdgeRef> getEdges() {
        Collection<EdgeRef> edges = this.context.getEdges();
        return edges;
    }
    
    public NodeRef getEdgeSource(EdgeRef edge) {
        Object source = this.context.getEdgeSource(edge);
        return (NodeRef) source;
    }

    public NodeRef getEdgeTarget(EdgeRef edge) {
        Object target = this.context.getEdgeTarget(edge);
        return (NodeRef) target;
    }

    /**
     * Builds one box per port of the edge, in port order. An edge with no ports gives an empty
     * list.
     */
    public Collection<PortDescriptor<NodeRef>> getEdgeBoxes(EdgeRef edge) {
        List<PortDescriptor<NodeRef>> portLocators = new ArrayList<PortDescriptor<NodeRef>>();
        
        Port[] ports = this.context.getEdgePorts(edge);
        for (int port_i = 0; port_i < ports.length; port_i++) {
            // The box sits at the routed point, not at the port's own position. Only width and
            // height come from the port bounds. Every call routes again.
            PointData pd = computeEdgeSection(this.context, edge, ports[port_i]);
            BoundsData bounds = ports[port_i].getBounds();
            LayoutBounds llb = UtilFactory.eINSTANCE.createLayoutBounds();
            llb.setX(pd.x);
            llb.setY(pd.y);
            llb.setWidth(bounds.width);
            llb.setHeight(bounds.height);
            portLocators.add(new PortDescriptor<NodeRef>(llb));
        }

        return portLocators;
    }

    public boolean isEdgeReroutable(EdgeRef edge) {
        throw new UnsupportedOperationException();
    }

    public Collection<LayoutPoint> getEdgeBendPoints(EdgeRef edge) {
        PointData[] bendPoints = this.context.getEdgeLayout(edge).getBendPoints();
        List<LayoutPoint> lpList = new ArrayList<LayoutPoint>();
        
        for (int bend_i = 0; bend_i < bendPoints.length; bend_i++) {
            LayoutPoint lp = UtilFactory.eINSTANCE.createLayoutPoint();
            lp.setX(bendPoints[bend_i].x);
            lp.setY(bendPoints[bend_i].y);
            lpList.add(lp);
        }
        
        return lpList;
    }

    /**
     * Grows the graph rectangle to cover every edge box. Since getEdgeBoxes routes each port, the
     * cost rises with the number of ports.
     */
    public LayoutBounds getGraphBounds() {
        Rectangle graphBounds = this.context.getBounds();

        Collection<EdgeRef> edges = this.getEdges();
        for (EdgeRef edge : edges) {
            Collection<PortDescriptor<NodeRef>> boxes = this.getEdgeBoxes(edge);
            for (PortDescriptor<NodeRef> portlocator : boxes) {
                LayoutBounds llb = portlocator.getBounds();
                // The casts truncate toward zero. For example, x 12.7 becomes 12 and width 5.9
                // becomes 5, so the union can fall short by up to a pixel on a side.
                graphBounds.add(new Rectangle((int) llb.getX(), (int) llb.getY(), (int) llb.getWidth(), (int) llb.getHeight()));
            }
        }

        LayoutBounds layoutBounds = UtilFactory.eINSTANCE.createLayoutBounds();
        layoutBounds.setX(graphBounds.x);
        layoutBounds.setY(graphBounds.y);
        layoutBounds.setWidth(graphBounds.width);
        layoutBounds.setHeight(graphBounds.height);
        return layoutBounds;
    }

    /**
     * Nothing is cached, because every getter reads the graph again.
     */
    public void refresh() {
    }
    
    public Collection<AbstractConnectionEditPart> getConnectionEditParts() {
        throw new UnsupportedOperationException();
    }

    /**
     * Routes through the port's own router with the source and target node data, and keeps only
     * the resulting point.
     */
    private PointData computeEdgeSection(LayoutGraph graph, EdgeRef edge, Port port) {
        return port.getRouter().route(port.getBounds(), graph.getEdgeSpec(edge), graph.getNodeData(edge.getSourceNode()),
                graph.getNodeData(edge.getTargetNode()), port.getOptions()).getLayout().getPoint();
    }

    @Override
    public void setNodeBoundsAtPoint(NodeRef node, LayoutBounds bbox, Point centerLocation) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setNodeBoundsAndSize(NodeRef node, LayoutBounds origBBox, LayoutBounds newBBox) {
        throw new UnsupportedOperationException();
    }
    

    @Override
    public void setEdgeBendPoints(EdgeRef edge, PointList bendPoints, LayoutBounds sourceBBox, LayoutBounds targetBBox) {
        throw new UnsupportedOperationException();
    }

}
