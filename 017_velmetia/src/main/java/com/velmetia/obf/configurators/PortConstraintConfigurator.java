package com.velmetia.obf.configurators;

import com.velmetia.obf.diagram.DiagramModel;
import com.velmetia.obf.diagram.LayoutOptions;
import com.velmetia.obf.engine.LayoutGraph;
import com.velmetia.obf.engine.Layouter;
import com.velmetia.obf.engine.PortConstraint;
import com.velmetia.obf.graph.EdgeRef;
import com.velmetia.obf.layout.LayoutConfigurator;
import com.velmetia.obf.layout.LayoutLookup;
import com.velmetia.obf.logging.ErrorLogger;
import com.velmetia.obf.plugin.DataProviderMessages;
import com.velmetia.obf.support.EdgeFilterCallback;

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
public class PortConstraintConfigurator<T extends Layouter> implements LayoutConfigurator<T> {
    
    @Override
    public void configure(LayoutGraph graph, T layouter, LayoutOptions lo, final DiagramModel model, final LayoutLookup lookup) {
        // One callback serves both the source and target keys, so both ends of an edge get the
        // same answer.
        EdgeFilterCallback portConstraintCallback = new EdgeFilterCallback() {
            Collection<PortConstraint> portConstraints;
            
            {
                // A single list is handed to every reroutable edge on every call. Changing it
                // would change the constraints of all of them.
                portConstraints = new ArrayList<PortConstraint>();
                portConstraints.add(PortConstraint.of(4));
                portConstraints.add(PortConstraint.of(8));
            }
            
            public Object get(Object edge) {
                // Objects that are not an EdgeRef get null, and no warning is logged for them.
                if (edge instanceof EdgeRef) {
                	AbstractConnectionEditPart edgePart =lookup.findEdgeEditPart(edge);
                    
                    // A reroutable edge gets the constraint list. A non-reroutable edge gets null,
                    // meaning no constraint.
                    if(edgePart != null) {
                        if (model.isEdgeReroutableObject(edgePart)) {
                            return portConstraints;
                        }
                    } else {
                        // An edge without an edit part is only logged and then gets null, so the
                        // layout still runs.
                        ErrorLogger.getDefault().log(new Status(IStatus.WARNING, "com.velmetia.diagrams.layout.gef.yFiles", NLS.bind(DataProviderMessages.NestedEdgesPortConstraintDataProvider_0, edge)));
                    }
                }
                return null;
            }
        };
        
        graph.setProperty(PortConstraint.SOURCE_PORT_CONSTRAINT, portConstraintCallback);
        graph.setProperty(PortConstraint.TARGET_PORT_CONSTRAINT, portConstraintCallback);
    }

}
