package com.velmetia.obf.handlers;

import com.velmetia.obf.adapter.GraphAdapter;
import com.velmetia.obf.adapter.LayoutRequest;
import com.velmetia.obf.engine.LayoutGraph;
import com.velmetia.obf.engine.Layouter;
import com.velmetia.obf.engine.NodeInclusion;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.layout.LayoutContributor;
import com.velmetia.obf.layout.PartAccessor;
import com.velmetia.obf.subset.SubsetKeys;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.gef.GraphicalEditPart;

/**
 * Marks each of the adapter's nodes as included only if it is selected. With no selection, every
 * node is included.
 */
public class NodeVisibilityHandler<T extends Layouter> implements LayoutContributor<T> {

	@Override
	public void apply(final LayoutGraph context, T directedConfiguration, LayoutRequest contextInfo,
			final GraphAdapter dataProvider, final PartAccessor partAccessor) {
		NodeMap ndbp = context.createNodeMap();
		// Walks the adapter's edit parts, not the graph's nodes, so graph nodes without a part get
		// no value set here.
		for (Iterator<GraphicalEditPart> nodeIter= ((Collection<GraphicalEditPart>) (Collection) dataProvider.getNodes()).iterator(); nodeIter.hasNext();) {
			GraphicalEditPart nodePart = nodeIter.next();
			Node node= partAccessor.getNode(nodePart);
			boolean visible= true;
			if (contextInfo.getSelectedParts() != null) {
				// An empty but non-null selection excludes every node.
				visible = contextInfo.getSelectedParts().contains(nodePart);
			}
			ndbp.setBool(node, visible);
		}
		
		// One map serves both keys, so node inclusion and the node subset always agree.
		context.addDataProvider(NodeInclusion.INCLUDED_NODES_KEY, ndbp);
		context.addDataProvider(SubsetKeys.NODES_KEY, ndbp);
	}

}
