package com.velmetia.obf.handlers;

import com.velmetia.obf.adapter.GraphAdapter;
import com.velmetia.obf.adapter.LayoutRequest;
import com.velmetia.obf.direction.DirectedEdgeKeys;
import com.velmetia.obf.engine.EdgeLabelKeys;
import com.velmetia.obf.engine.LayoutGraph;
import com.velmetia.obf.engine.Layouter;
import com.velmetia.obf.layout.LayoutContributor;
import com.velmetia.obf.layout.PartAccessor;
import com.velmetia.obf.parts.DirectedConnectionEditPart;
import com.velmetia.obf.util.DataProviderAdapter;

import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * Registers two per-edge providers that look up the edge's edit part on every call: one for
 * directedness and one for label data.
 */
public class DirectedEdgeStyler<T extends Layouter> implements LayoutContributor<T> {

	@Override
	public void apply(final LayoutGraph context, T configuration, LayoutRequest contextInfo,
			GraphAdapter dataProvider, final PartAccessor partAccessor) {
		
		// Edges whose edit part is missing or isn't a DirectedConnectionEditPart count as
		// undirected.
		DataProviderAdapter markup = new DataProviderAdapter() {
			@Override
			public boolean getBool(Object dataHolder) {
				AbstractConnectionEditPart part= partAccessor.getEdgeEditPart(dataHolder);
				if (part instanceof DirectedConnectionEditPart) {
					return ((DirectedConnectionEditPart) part).isDirected();
				}
				return false;
			}
		};
		
		// These edges get null label data.
		DataProviderAdapter lableDP = new DataProviderAdapter() {
			public Object get(Object dataHolder) {
				AbstractConnectionEditPart part= partAccessor.getEdgeEditPart(dataHolder);
				if (part instanceof DirectedConnectionEditPart) {
					return ((DirectedConnectionEditPart) part).getLabelData();
				}
				return null;
			}
		};
		
		// Both providers read edit-part state when they are queried, not when apply runs.
		context.addDataProvider(DirectedEdgeKeys.DIRECTED_KEY, markup);
		context.addDataProvider(EdgeLabelKeys.LABEL_DATA_KEY, lableDP);
		
	}

}
