/*
 * Supplies port candidates for edges. Relevant connections get a fixed collection of two
 * directions and other edges get null. One provider object serves both the source and target keys.
 */
package com.velmetia.obf.handlers;

import com.velmetia.diagrams.connection.ConnectionPolicy;
import com.velmetia.diagrams.connection.RoutingOptions;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.Direction;
import com.velmetia.labels.LayoutStage;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.keys.FlagMapKeys;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.layout.LayoutContributor;
import com.velmetia.obf.layout.PartAccessor;
import com.velmetia.obf.plugin.Messages;
import com.velmetia.obf.util.Accessor;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.Status;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.osgi.util.NLS;

public class PortConstraintHandler<T extends LayoutStage> implements LayoutContributor<T> {

	@Override
	public void apply(final GraphLayoutBase context, T configuration, RoutingOptions contextInfo,
			final ConnectionPolicy dataProvider, final PartAccessor partAccessor) {

		Accessor portConstraintProvider = new Accessor() {
			// The collection is built once per apply call, and the same instance is returned for
			// every relevant edge, so any change made to it would reach all of them.
			Collection<Direction> portConstraints= new ArrayList<Direction>();

			{
				this.portConstraints.add(Direction.of((byte) 4));
				this.portConstraints.add(Direction.of((byte) 8));
			}
			
			public Object get(Object dataHolder) {
				// Holders that are not Edge instances fall through to null without logging
				// anything.
				if (dataHolder instanceof Edge) {
					AbstractConnectionEditPart part= partAccessor.getEdgeEditPart(dataHolder);
					if (part != null) {
						return dataProvider.isRelevantConnection(part) ? this.portConstraints : null;
					}
					else {
						// An Edge with no edit part is logged as a warning and then also gets
						// null.
						UmlLabLogger.getInstance().logStatus(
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
		
		// Because the same provider is registered under both keys, each edge gets identical
		// candidates at its source end and its target end.
		context.addDataProvider(FlagMapKeys.SOURCE_PORT_CANDIDATES, portConstraintProvider);
		context.addDataProvider(FlagMapKeys.TARGET_PORT_CANDIDATES, portConstraintProvider);

	}

}
