package com.velmetia.obf.configurators;

import com.velmetia.obf.diagram.DiagramModel;
import com.velmetia.obf.diagram.LayoutOptions;
import com.velmetia.obf.engine.LayoutGraph;
import com.velmetia.obf.engine.Layouter;
import com.velmetia.obf.graph.EdgeFlagMap;
import com.velmetia.obf.graph.EdgeRef;
import com.velmetia.obf.keys.FlagMapKeys;
import com.velmetia.obf.layout.LayoutConfigurator;
import com.velmetia.obf.layout.LayoutLookup;

import java.util.Iterator;

import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * Marks the edges to lay out: edges with an edit part are only laid out
 * when they are selected, if a selection is given; all other edges are.
 */
public class EdgeVisibilityConfigurator<T extends Layouter>  implements LayoutConfigurator<T> {
    
    @Override
    public void configure(LayoutGraph graph, T layouter, LayoutOptions lo, DiagramModel model, LayoutLookup lookup) {
        // The graph's own flag map is filled in place, one entry per graph edge.
        EdgeFlagMap edgeFlags = graph.getEdgeFlags();
        
        for (Iterator eit = graph.getEdges().iterator(); eit.hasNext();) {
            EdgeRef edge = (EdgeRef) eit.next();
            
            boolean shouldLayout = true;
            AbstractConnectionEditPart edgePart = lookup.findEdgeEditPart(edge);
            // An edge without an edit part is always laid out, even when a selection is given.
            if (edgePart != null) {
                if (lo.getSelectedParts() != null) {
                    // An empty, non-null selection excludes every edge that has an edit part.
                    shouldLayout = lo.getSelectedParts().contains(edgePart);
                }
            }
            edgeFlags.put(edge, shouldLayout);
        }
         
        // The same map object is stored under both keys, so a change through one is seen through
        // the other.
        graph.setProperty(Layouter.EDGE_FLAGS, edgeFlags);
        graph.setProperty(FlagMapKeys.EDGE_FLAG_MAP_KEY, edgeFlags);
    }

}
