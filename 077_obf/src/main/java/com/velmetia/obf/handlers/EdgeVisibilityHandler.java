/*
 * Builds a boolean edge map marking which edges take part in layout and registers it under two
 * keys. Each edge in the graph's edge list is resolved to its connection edit part and checked
 * against the request's target collection.
 */
package com.velmetia.obf.handlers;

import com.velmetia.diagrams.connection.ConnectionPolicy;
import com.velmetia.diagrams.connection.RoutingOptions;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.layout.LayoutContributor;
import com.velmetia.obf.layout.PartAccessor;
import com.velmetia.obf.keys.FlagMapKeys;

import java.util.Iterator;

import org.eclipse.gef.editparts.AbstractConnectionEditPart;

public class EdgeVisibilityHandler<T extends LayoutStage> implements LayoutContributor<T> {

	@Override
	public void apply(final GraphLayoutBase context, T directedConfiguration, RoutingOptions contextInfo,
			final ConnectionPolicy dataProvider, final PartAccessor partAccessor) {
		EdgeMap edbp = context.createEdgeMap();
		for (Iterator<Edge> edgeIter= context.getEdgeList().iterator(); edgeIter.hasNext();) {
			Edge edge = edgeIter.next();
			// Edges default to visible. An edge with no edit part stays included, and so does
			// every edge when targets is null. With targets {a, b}, an edge whose part is c is
			// excluded.
			boolean visible= true;
			AbstractConnectionEditPart edgePart= partAccessor.getEdgeEditPart(edge);
			if (edgePart != null && contextInfo.getTargets() != null) {
				visible = contextInfo.getTargets().contains(edgePart);
			}
			edbp.setBool(edge, visible);
		}
		
		context.addDataProvider(FlagMapKeys.INCLUDED_EDGES, edbp);
		context.addDataProvider(FlagMapKeys.EDGE_FLAG_MAP_KEY, edbp);
	}

}
