/*
 * Marks which child nodes of the diagram take part in layout. Each child edit part is mapped to
 * its layout node and flagged by whether it belongs to the request's targets, and the resulting
 * node map is registered under two keys.
 */
package com.velmetia.obf.handlers;

import com.velmetia.diagrams.connection.ConnectionPolicy;
import com.velmetia.diagrams.connection.RoutingOptions;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.layout.LayoutContributor;
import com.velmetia.obf.layout.PartAccessor;
import com.velmetia.obf.keys.FlagMapKeys;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.gef.GraphicalEditPart;

public class NodeVisibilityHandler<T extends LayoutStage> implements LayoutContributor<T> {

	@Override
	public void apply(final GraphLayoutBase context, T directedConfiguration, RoutingOptions contextInfo,
			final ConnectionPolicy dataProvider, final PartAccessor partAccessor) {
		NodeMap ndbp = context.createNodeMap();
		// The raw cast lets the loop read children as GraphicalEditPart; a child of another type
		// throws ClassCastException when it is taken from the iterator.
		for (Iterator<GraphicalEditPart> nodeIter= ((Collection<GraphicalEditPart>) (Collection) dataProvider.getChildren()).iterator(); nodeIter.hasNext();) {
			GraphicalEditPart nodePart = nodeIter.next();
			Node node= partAccessor.getNode(nodePart);
			boolean visible= true;
			// Unlike the edge handler, there is no null check on the part here; null targets alone
			// keep every node included.
			if (contextInfo.getTargets() != null) {
				visible = contextInfo.getTargets().contains(nodePart);
			}
			ndbp.setBool(node, visible);
		}
		
		context.addDataProvider(FlagMapKeys.INCLUDED_NODES, ndbp);
		context.addDataProvider(FlagMapKeys.NODE_FLAG_MAP_KEY, ndbp);
	}

}
