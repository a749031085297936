/*
 * Gathers, for the selected node and edge parts only, the value the layouter's selection provider
 * holds for each one, and puts them into a single data map registered under the selection key.
 * Parts are matched by membership in the request's selected parts and mapped to graph elements
 * through the part accessor.
 */
package com.velmetia.obf.handlers;

import com.velmetia.obf.adapter.GraphAdapter;
import com.velmetia.obf.adapter.LayoutRequest;
import com.velmetia.obf.data.DataProvider;
import com.velmetia.obf.engine.LayoutGraph;
import com.velmetia.obf.graph.DataMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.layout.LayoutContributor;
import com.velmetia.obf.layout.PartAccessor;
import com.velmetia.obf.selection.SelectionLayouter;
import com.velmetia.obf.util.Maps;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

public class SelectionStateHandler implements LayoutContributor<SelectionLayouter> {

	@Override
	public void apply(LayoutGraph context, SelectionLayouter configuration, LayoutRequest contextInfo,
			GraphAdapter dataProvider, PartAccessor partAccessor) {
		// When there is no selection, nothing is registered, so the selection key stays absent
		// from the graph.
		if (contextInfo.getSelectedParts() == null) {
			return;
		}
		DataProvider selectionDP = configuration.getSelection();
		DataMap result = Maps.createDataMap();
		// Unselected parts get no entry in the map at all, rather than an explicit value.
		for (Iterator<GraphicalEditPart> nodeIter= ((Collection<GraphicalEditPart>) (Collection) dataProvider.getNodes()).iterator(); nodeIter.hasNext();) {
			GraphicalEditPart nodePart = nodeIter.next();
			if (contextInfo.getSelectedParts().contains(nodePart)) {
				Node node= partAccessor.getNode(nodePart);
				result.set(node, selectionDP.lookup(node));
			}
		}

		// Edges go into the same map as nodes; entries are told apart only by their key object.
		for (Iterator<AbstractConnectionEditPart> edgeIter= ((Collection<AbstractConnectionEditPart>) (Collection) dataProvider.getEdges()).iterator(); edgeIter.hasNext();) {
			AbstractConnectionEditPart edgePart = edgeIter.next();
			if (contextInfo.getSelectedParts().contains(edgePart)) {
				Edge node= partAccessor.getEdge(edgePart);
				result.set(node, selectionDP.lookup(node));
			}
		}

		context.addDataProvider(SelectionLayouter.SELECTION_KEY, result);
	}

}
