/*
 * Builds one include flag per diagram child and stores the map under two graph keys. It walks the
 * diagram's child edit parts rather than the layout graph, so only nodes reached through a child
 * part get an entry.
 */
package com.velmetia.obf.configurators;

import com.velmetia.diagrams.connection.ConnectionPolicy;
import com.velmetia.diagrams.connection.RoutingOptions;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.graph.NodeFlagMap;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.keys.FlagMapKeys;
import com.velmetia.obf.layout.LayoutConfigurator;
import com.velmetia.obf.layout.LayoutLookup;

import java.util.Iterator;

import org.eclipse.gef.GraphicalEditPart;

/**
 * Marks the nodes to lay out: all nodes, or only the selected ones
 * if a selection is given.
 */
public class NodeVisibilityConfigurator<T extends LayoutStage> implements LayoutConfigurator<T> {
    
    @Override
    public void configure(GraphLayoutBase graph, T layouter, RoutingOptions lo, ConnectionPolicy diagram, LayoutLookup lookup) {
        NodeFlagMap nodeFlags = graph.createNodeMap();
        
        for (Iterator nit = diagram.getChildren().iterator(); nit.hasNext();) {
            GraphicalEditPart node = (GraphicalEditPart) nit.next();
            // The layout node found for this edit part becomes the map key, while the flag is
            // decided from the edit part itself, because the targets hold edit parts.
            Node handle = lookup.findNode(node);
            boolean shouldLayout = true;
            // When targets are set, a child that is not among them is recorded as false rather
            // than left out.
            if (lo.getTargets() != null) {		
            	shouldLayout = lo.getTargets().contains(node);
            }
            nodeFlags.put(handle, shouldLayout);
        }
        
        graph.setProperty(FlagMapKeys.INCLUDED_NODES, nodeFlags);
        graph.setProperty(FlagMapKeys.NODE_FLAG_MAP_KEY, nodeFlags);
    }

}
