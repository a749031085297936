/*
 * Installs two per-edge callbacks on the graph instead of precomputing values: one answers whether
 * an edge is directed, the other returns the edge's extra data. Both resolve the layout edge to
 * its connection edit part through the shared lookup only when a later stage queries them. Their
 * answers therefore depend on what the lookup returns at read time, not when configure runs.
 */
package com.velmetia.obf.configurators;

import com.velmetia.diagrams.connection.ConnectionPolicy;
import com.velmetia.diagrams.connection.RoutingOptions;
import com.velmetia.obf.hosts.ConnectionHost;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.layout.LayoutConfigurator;
import com.velmetia.obf.layout.LayoutLookup;
import com.velmetia.obf.keys.FlagMapKeys;
import com.velmetia.obf.util.Accessor;

import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * Registers callbacks that take each edge's filter flag and layout data
 * from its connection edit part.
 */
public class EdgeFlagConfigurator<T extends LayoutStage> implements LayoutConfigurator<T> {

    @Override
    public void configure(GraphLayoutBase graph, T layouter, RoutingOptions options, ConnectionPolicy model,
            final LayoutLookup lookup) {
        // An edge whose edit part is missing or is not a ConnectionHost answers false, so it
        // counts as undirected.
        Accessor edgeFilterCallback = new Accessor() {
            @Override
            public boolean getBool(Object edge) {
                AbstractConnectionEditPart connectionEditPart = lookup.findEdgeEditPart(edge);
                if (connectionEditPart instanceof ConnectionHost) {
                    return ((ConnectionHost) connectionEditPart).isDirected();
                }
                return false;
            }
        };

        // This uses the same resolution as the directed callback; an edge without a ConnectionHost
        // edit part yields null extra data.
        Accessor edgeSectionCallback = new Accessor() {
            public Object get(Object edge) {
                AbstractConnectionEditPart connectionEditPart = lookup.findEdgeEditPart(edge);
                if (connectionEditPart instanceof ConnectionHost) {
                    return ((ConnectionHost) connectionEditPart).getExtraData();
                }
                return null;
            }
        };
        
        // Each key gets its own callback object, stored as a graph property for later layout
        // stages to read.
        graph.setProperty(FlagMapKeys.DIRECTED_EDGES, edgeFilterCallback);
        graph.setProperty(FlagMapKeys.EDGE_DATA, edgeSectionCallback);
    }

}
