package com.velmetia.obf.handlers;

import com.velmetia.obf.adapter.GraphAdapter;
import com.velmetia.obf.adapter.LayoutRequest;
import com.velmetia.obf.engine.LayoutGraph;
import com.velmetia.obf.engine.Layouter;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.layout.LayoutContributor;
import com.velmetia.obf.layout.PartAccessor;
import com.velmetia.obf.subset.SubsetKeys;

import java.util.Iterator;

import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * Marks every graph edge as included or excluded, and shares one map between the inclusion key and
 * the subset key so the two always agree.
 */
public class EdgeVisibilityHandler<T extends Layouter> implements LayoutContributor<T> {

	@Override
	public void apply(final LayoutGraph context, T directedConfiguration, LayoutRequest contextInfo,
			final GraphAdapter dataProvider, final PartAccessor partAccessor) {
		EdgeMap edbp = context.createEdgeMap();
		for (Iterator<Edge> edgeIter= context.getEdgeList().iterator(); edgeIter.hasNext();) {
			Edge edge = edgeIter.next();
			// Edges without an edit part, or any edge when there is no selection, stay included.
			boolean visible= true;
			AbstractConnectionEditPart edgePart= partAccessor.getEdgeEditPart(edge);
			if (edgePart != null && contextInfo.getSelectedParts() != null) {
				// An empty but non-null selection excludes every edge that has an edit part.
				visible = contextInfo.getSelectedParts().contains(edgePart);
			}
			edbp.setBool(edge, visible);
		}
		
		context.addDataProvider(Layouter.INCLUDED_EDGES_KEY, edbp);
		context.addDataProvider(SubsetKeys.EDGES_KEY, edbp);
	}

}
