/*
 * Builds one boolean flag per layout-graph edge that says whether the edge takes part in layout,
 * and publishes the same map under two keys. The flag starts as true and is narrowed only when the
 * edge has an edit part and the routing options carry a target collection.
 */
package com.velmetia.obf.configurators;

import com.velmetia.diagrams.connection.ConnectionPolicy;
import com.velmetia.diagrams.connection.RoutingOptions;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.graph.EdgeFlagMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.keys.FlagMapKeys;
import com.velmetia.obf.layout.LayoutConfigurator;
import com.velmetia.obf.layout.LayoutLookup;

import java.util.Iterator;

import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * Marks the edges to lay out: edges with an edit part are only laid out
 * when they are selected, if a selection is given; all other edges are.
 */
public class EdgeVisibilityConfigurator<T extends LayoutStage>  implements LayoutConfigurator<T> {
    
    @Override
    public void configure(GraphLayoutBase graph, T layouter, RoutingOptions lo, ConnectionPolicy model, LayoutLookup lookup) {
        EdgeFlagMap edgeFlags = graph.createEdgeMap();
        
        for (Iterator eit = graph.getEdgeList().iterator(); eit.hasNext();) {
            Edge edge = (Edge) eit.next();
            
            boolean shouldLayout = true;
            AbstractConnectionEditPart edgePart = lookup.findEdgeEditPart(edge);
            // An edge without an edit part keeps true even when targets are set. So a non-null but
            // empty targets collection excludes only the edges that do have edit parts.
            if (edgePart != null) {
                if (lo.getTargets() != null) {
                    shouldLayout = lo.getTargets().contains(edgePart);
                }
            }
            edgeFlags.put(edge, shouldLayout);
        }
         
        // Both keys refer to the same map instance.
        graph.setProperty(FlagMapKeys.INCLUDED_EDGES, edgeFlags);
        graph.setProperty(FlagMapKeys.EDGE_FLAG_MAP_KEY, edgeFlags);
    }

}
