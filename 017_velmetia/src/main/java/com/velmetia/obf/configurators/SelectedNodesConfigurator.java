package com.velmetia.obf.configurators;

import com.velmetia.obf.diagram.DiagramModel;
import com.velmetia.obf.diagram.LayoutOptions;
import com.velmetia.obf.engine.LayoutGraph;
import com.velmetia.obf.graph.EdgeRef;
import com.velmetia.obf.graph.NodeRef;
import com.velmetia.obf.graph.SelectionMap;
import com.velmetia.obf.layout.LayoutConfigurator;
import com.velmetia.obf.layout.LayoutLookup;
import com.velmetia.obf.options.SelectionOptions;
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
        LayoutConfigurator<SelectionOptions> {
    
    @Override
    public void configure(
            LayoutGraph graph,
            SelectionOptions options,
            LayoutOptions lo,
            DiagramModel diagram,
            LayoutLookup lookup) {
        // With no selection, nothing is stored and SELECTED_ELEMENTS keeps whatever the graph
        // already held.
        if (lo.getSelectedParts() == null) {
            return;
        }
        
        SelectionModel selectionModel = options.getSelectionModel();
        SelectionMap selectedElements = SelectionMapFactory.createMap();
        
        // The double cast only compiles. An element that is not a GraphicalEditPart fails with
        // ClassCastException inside the loop.
        Collection<GraphicalEditPart> nodes = (Collection<GraphicalEditPart>) (Collection) diagram.getNodes();
        for (GraphicalEditPart nodePart : nodes) {
            if (lo.getSelectedParts().contains(nodePart)) {
                NodeRef node = lookup.findNode(nodePart);
                // The value comes from the selection model, not from being in the selected parts.
                // A selected part can therefore be recorded as false.
                selectedElements.set(node, selectionModel.isSelected(node));
            }
        }
        
        Collection edges = diagram.getEdges();
        for (Iterator it = edges.iterator(); it.hasNext();) {
            // Every edge element must be an AbstractConnectionEditPart, or the cast throws.
            AbstractConnectionEditPart edgePart = (AbstractConnectionEditPart) it.next();
            if (lo.getSelectedParts().contains(edgePart)) {
                EdgeRef edge = lookup.findEdge(edgePart);
                selectedElements.set(edge, selectionModel.isSelected(edge));
            }
        }
        
        // The map holds entries only for parts in the selection. All other nodes and edges are
        // absent from it.
        graph.setProperty(SelectionOptions.SELECTED_ELEMENTS,
                selectedElements);
    }
}
