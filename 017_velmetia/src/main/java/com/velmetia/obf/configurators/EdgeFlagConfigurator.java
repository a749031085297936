package com.velmetia.obf.configurators;

import com.velmetia.obf.diagram.DiagramModel;
import com.velmetia.obf.diagram.LayoutOptions;
import com.velmetia.obf.editparts.LayoutConnectionEditPart;
import com.velmetia.obf.engine.GraphKeys;
import com.velmetia.obf.engine.LayoutGraph;
import com.velmetia.obf.engine.Layouter;
import com.velmetia.obf.layout.LayoutConfigurator;
import com.velmetia.obf.layout.LayoutLookup;
import com.velmetia.obf.routing.EdgeOptions;
import com.velmetia.obf.support.EdgeFilterCallback;

import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * Registers callbacks that take each edge's filter flag and layout data
 * from its connection edit part.
 */
public class EdgeFlagConfigurator<T extends Layouter> implements LayoutConfigurator<T> {

    @Override
    public void configure(LayoutGraph graph, T layouter, LayoutOptions options, DiagramModel model,
            final LayoutLookup lookup) {
        // Rejects an edge whose edit part is missing or is not a LayoutConnectionEditPart.
        EdgeFilterCallback edgeFilterCallback = new EdgeFilterCallback() {
            @Override
            public boolean accept(Object edge) {
                AbstractConnectionEditPart connectionEditPart = lookup.findEdgeEditPart(edge);
                if (connectionEditPart instanceof LayoutConnectionEditPart) {
                    return ((LayoutConnectionEditPart) connectionEditPart).isLayoutEdge();
                }
                return false;
            }
        };

        // This callback overrides get, not accept. It yields the layout data, or null when there
        // is no LayoutConnectionEditPart.
        EdgeFilterCallback edgeSectionCallback = new EdgeFilterCallback() {
            public Object get(Object edge) {
                AbstractConnectionEditPart connectionEditPart = lookup.findEdgeEditPart(edge);
                if (connectionEditPart instanceof LayoutConnectionEditPart) {
                    return ((LayoutConnectionEditPart) connectionEditPart).getLayoutData();
                }
                return null;
            }
        };
        
        // Both callbacks look up the edit part on every call, so they follow the lookup at layout
        // time, not when configure runs.
        graph.setProperty(EdgeOptions.EDGE_FILTER, edgeFilterCallback);
        graph.setProperty(GraphKeys.EDGE_DATA, edgeSectionCallback);
    }

}
