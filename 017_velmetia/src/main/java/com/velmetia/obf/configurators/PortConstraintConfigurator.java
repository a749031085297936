/*
 * Publishes a single callback under both the source and target port-candidate keys, so both ends
 * of an edge get the same answer. For a layout Edge the callback resolves the connection edit part
 * through the lookup and asks the connection policy whether that part is relevant. Relevant edges
 * get the shared two-direction collection and everything else gets null. An edge whose edit part
 * cannot be found is reported as a warning each time it is queried.
 */
package com.velmetia.obf.configurators;

import com.velmetia.diagrams.connection.ConnectionPolicy;
import com.velmetia.diagrams.connection.RoutingOptions;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.labels.Direction;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.keys.FlagMapKeys;
import com.velmetia.obf.layout.LayoutConfigurator;
import com.velmetia.obf.layout.LayoutLookup;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.plugin.DataProviderMessages;
import com.velmetia.obf.util.Accessor;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.osgi.util.NLS;

/**
 * Specifies port constraints for all edges. Edges which are reroutable
 * get the port constraints 4 and 8 at source and target, all other
 * edges get none. Edges without an edit part are logged as a warning.
 */
public class PortConstraintConfigurator<T extends LayoutStage> implements LayoutConfigurator<T> {
    
    @Override
    public void configure(GraphLayoutBase graph, T layouter, RoutingOptions lo, final ConnectionPolicy model, final LayoutLookup lookup) {
        Accessor portConstraintCallback = new Accessor() {
            // The collection is built once per callback in the instance initializer and returned
            // by reference, so every relevant edge shares this one instance.
            Collection<Direction> portConstraints;
            
            {
                portConstraints = new ArrayList<Direction>();
                portConstraints.add(Direction.of((byte) 4));
                portConstraints.add(Direction.of((byte) 8));
            }
            
            public Object get(Object edge) {
                // Objects that are not Edge instances skip the lookup and return null without
                // logging.
                if (edge instanceof Edge) {
                	AbstractConnectionEditPart edgePart =lookup.findEdgeEditPart(edge);
                    
                    if(edgePart != null) {
                        if (model.isRelevantConnection(edgePart)) {
                            return portConstraints;
                        }
                    } else {
                        // The edge's string form is bound into the warning message; after logging,
                        // the method falls through and returns null.
                        UmlLabLogger.getInstance().logStatus(new Status(IStatus.WARNING, "com.velmetia.diagrams.layout.gef.yFiles", NLS.bind(DataProviderMessages.NestedEdgesPortConstraintDataProvider_0, edge)));
                    }
                }
                return null;
            }
        };
        
        graph.setProperty(FlagMapKeys.SOURCE_PORT_CANDIDATES, portConstraintCallback);
        graph.setProperty(FlagMapKeys.TARGET_PORT_CANDIDATES, portConstraintCallback);
    }

}
