/*
 * For the nodes and edges named in the routing options' targets, records whether the node
 * layouter's selection model counts each one as selected. The resulting map is stored under the
 * layouter's selected-elements key. Diagram children are treated as node edit parts and diagram
 * connections as connection edit parts. Each is translated to its layout counterpart through the
 * lookup before the selection model is asked.
 */
package com.velmetia.obf.configurators;

import com.velmetia.diagrams.connection.ConnectionPolicy;
import com.velmetia.diagrams.connection.RoutingOptions;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.SelectionMap;
import com.velmetia.obf.layout.LayoutConfigurator;
import com.velmetia.obf.layout.LayoutLookup;
import com.velmetia.obf.pl.NodeLayouter;
import com.velmetia.obf.selection.SelectionModel;
import com.velmetia.obf.support.SelectionMapFactory;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * Stores the selection state of the selected nodes and edges in the graph.
 */
public class SelectedNodesConfigurator implements
        LayoutConfigurator<NodeLayouter> {
    
    @Override
    public void configure(
            GraphLayoutBase graph,
            NodeLayouter options,
            RoutingOptions lo,
            ConnectionPolicy diagram,
            LayoutLookup lookup) {
        // Without targets there is nothing to record; returning early skips setProperty, so any
        // earlier value of the property stays in place.
        if (lo.getTargets() == null) {
            return;
        }
        
        SelectionModel selectionModel = options.getSelectionModel();
        SelectionMap selectedElements = SelectionMapFactory.createMap();
        
        // The double cast retypes the raw children collection without copying it. An element that
        // is not a GraphicalEditPart fails with a ClassCastException when the loop reaches it.
        Collection<GraphicalEditPart> nodes = (Collection<GraphicalEditPart>) (Collection) diagram.getChildren();
        for (GraphicalEditPart nodePart : nodes) {
            if (lo.getTargets().contains(nodePart)) {
                Node node = lookup.findNode(nodePart);
                // The stored value is the selection model's answer, so a targeted node that is not
                // selected still gets an explicit false entry.
                selectedElements.set(node, selectionModel.isSelected(node));
            }
        }
        
        Collection edges = diagram.getConnections();
        for (Iterator it = edges.iterator(); it.hasNext();) {
            // Each connection is cast as it is read, so the raw collection has to hold only
            // AbstractConnectionEditPart instances.
            AbstractConnectionEditPart edgePart = (AbstractConnectionEditPart) it.next();
            if (lo.getTargets().contains(edgePart)) {
                Edge edge = lookup.findEdge(edgePart);
                selectedElements.set(edge, selectionModel.isSelected(edge));
            }
        }
        
        graph.setProperty(NodeLayouter.SELECTED_ELEMENTS,
                selectedElements);
    }
}
