package com.velmetia.obf.handlers;

import com.velmetia.obf.adapter.GraphAdapter;
import com.velmetia.obf.adapter.LayoutRequest;
import com.velmetia.obf.engine.LayoutGraph;
import com.velmetia.obf.engine.Layouter;
import com.velmetia.obf.engine.PortConstraint;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.layout.LayoutContributor;
import com.velmetia.obf.layout.PartAccessor;
import com.velmetia.obf.plugin.Messages;
import com.velmetia.obf.plugin.LayoutPlugin;
import com.velmetia.obf.util.DataProviderAdapter;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.Status;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.osgi.util.NLS;

/**
 * The same provider object serves both source and target constraint keys, so both ends of an edge
 * get identical constraints.
 */
public class PortConstraintHandler<T extends Layouter> implements LayoutContributor<T> {

	@Override
	public void apply(final LayoutGraph context, T configuration, LayoutRequest contextInfo,
			final GraphAdapter dataProvider, final PartAccessor partAccessor) {

		DataProviderAdapter portConstraintProvider = new DataProviderAdapter() {
			// Built once per apply call. Every visible edge receives this same collection
			// instance, so changing it affects all edges.
			Collection<PortConstraint> portConstraints= new ArrayList<PortConstraint>();

			{
				this.portConstraints.add(PortConstraint.create(4));
				this.portConstraints.add(PortConstraint.create(8));
			}
			
			public Object get(Object dataHolder) {
				// Anything that isn't an Edge gets null.
				if (dataHolder instanceof Edge) {
					AbstractConnectionEditPart part= partAccessor.getEdgeEditPart(dataHolder);
					if (part != null) {
						// Hidden edges get null, meaning no port constraint.
						return dataProvider.isEdgeVisible(part) ? this.portConstraints : null;
					}
					else {
						// An edge without an edit part is logged as a warning on every lookup and
						// then gets null.
						LayoutPlugin.getDefault().log(
								new Status(
										Status.WARNING,
										"com.velmetia.diagrams.layout.gef.yFiles",
												NLS.bind(Messages.NestedEdgesPortConstraintDataProvider_0, dataHolder))
								);
					}
				}
				return null;
			}
		};
		
		context.addDataProvider(PortConstraint.SOURCE_CONSTRAINT_KEY, portConstraintProvider);
		context.addDataProvider(PortConstraint.TARGET_CONSTRAINT_KEY, portConstraintProvider);

	}

}
