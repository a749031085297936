package com.velmetia.obf.configurators;

import com.velmetia.obf.diagram.DiagramModel;
import com.velmetia.obf.diagram.LayoutOptions;
import com.velmetia.obf.engine.LayoutGraph;
import com.velmetia.obf.engine.LayoutOption;
import com.velmetia.obf.engine.Layouter;
import com.velmetia.obf.graph.NodeFlagMap;
import com.velmetia.obf.graph.NodeRef;
import com.velmetia.obf.keys.FlagMapKeys;
import com.velmetia.obf.layout.LayoutConfigurator;
import com.velmetia.obf.layout.LayoutLookup;

import java.util.Iterator;

import org.eclipse.gef.GraphicalEditPart;

/**
 * Marks the nodes to lay out: all nodes, or only the selected ones
 * if a selection is given.
 */
public class NodeVisibilityConfigurator<T extends Layouter> implements LayoutConfigurator<T> {
    
    @Override
    public void configure(LayoutGraph graph, T layouter, LayoutOptions lo, DiagramModel diagram, LayoutLookup lookup) {
        NodeFlagMap nodeFlags = graph.getNodeFlags();
        
        // Walks the diagram's node parts, not the graph's nodes. A graph node with no part gets no
        // entry here.
        for (Iterator nit = diagram.getNodes().iterator(); nit.hasNext();) {
            GraphicalEditPart node = (GraphicalEditPart) nit.next();
            NodeRef handle = lookup.findNode(node);
            boolean shouldLayout = true;
            // A null selection lays out every node. An empty selection lays out none.
            if (lo.getSelectedParts() != null) {		
            	shouldLayout = lo.getSelectedParts().contains(node);
            }
            nodeFlags.put(handle, shouldLayout);
        }
        
        // The same map object is stored under both keys, so a change through one is seen through
        // the other.
        graph.setProperty(LayoutOption.NODE_FLAGS, nodeFlags);
        graph.setProperty(FlagMapKeys.NODE_FLAG_MAP_KEY, nodeFlags);
    }

}
