/*
 * Registers two per-edge lookups on the layout graph: a directed flag and an extra-data value,
 * each read from the edge's ConnectionHost edit part through the part accessor. Nothing is
 * computed in apply itself. Each query resolves the edit part again, so the answers reflect the
 * host's state at the moment the layout asks.
 */
package com.velmetia.obf.handlers;

import com.velmetia.diagrams.connection.ConnectionPolicy;
import com.velmetia.diagrams.connection.RoutingOptions;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.keys.FlagMapKeys;
import com.velmetia.obf.layout.LayoutContributor;
import com.velmetia.obf.layout.PartAccessor;
import com.velmetia.obf.hosts.ConnectionHost;
import com.velmetia.obf.util.Accessor;

import org.eclipse.gef.editparts.AbstractConnectionEditPart;

public class DirectedEdgeStyler<T extends LayoutStage> implements LayoutContributor<T> {

	@Override
	public void apply(final GraphLayoutBase context, T configuration, RoutingOptions contextInfo,
			ConnectionPolicy dataProvider, final PartAccessor partAccessor) {
		
		// Edges whose edit part is missing or isn't a ConnectionHost count as
		// undirected.
		Accessor markup = new Accessor() {
			@Override
			public boolean getBool(Object dataHolder) {
				AbstractConnectionEditPart part= partAccessor.getEdgeEditPart(dataHolder);
				if (part instanceof ConnectionHost) {
					return ((ConnectionHost) part).isDirected();
				}
				return false;
			}
		};
		
		// Follows the same lookup pattern as the directed flag, returning null when the edge has
		// no ConnectionHost part.
		Accessor lableDP = new Accessor() {
			public Object get(Object dataHolder) {
				AbstractConnectionEditPart part= partAccessor.getEdgeEditPart(dataHolder);
				if (part instanceof ConnectionHost) {
					return ((ConnectionHost) part).getExtraData();
				}
				return null;
			}
		};
		
		context.addDataProvider(FlagMapKeys.DIRECTED_EDGES, markup);
		context.addDataProvider(FlagMapKeys.EDGE_DATA, lableDP);
		
	}

}
