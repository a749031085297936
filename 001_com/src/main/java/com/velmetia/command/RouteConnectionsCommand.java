package com.velmetia.command;

import com.velmetia.diagrams.DiagramObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.history.CommandHistory;
import com.velmetia.obf.layout.LayoutRequest;
import com.velmetia.obf.hosts.DirectEditHost;

/**
 * This command routes either the explicitly given connections or the
 * connections of the given elements.
 */
public class RouteConnectionsCommand extends EditorCommand {

	/**
	 * The {@link DiagramObject}s whose surrounding connections should be routed
	 * or checked for.
	 */
	private Collection<? extends Object> elements;

	/**
	 * The connections which have explicitly been set for routing (via
	 * #setConnectionsToRoute(...).
	 */
	private Collection<GraphicalEditPart> connectionsToRoute;

	private final boolean routeAllConnections;

	/**
	 * Defaults to routing every connection of each element.
	 */
	public RouteConnectionsCommand(DiagramEditor editor) {
		this(editor, true);
	}

	/**
	 * Creates and returns a new {@link RouteConnectionsCommand} instance.
	 * 
	 * @param routeAllConnections
	 *            true if all connections to/from each element in
	 *            {@link #elements} Collection are to be routed - false if only
	 *            connections to elements outside of the collection are to be
	 *            routed.
	 */
	public RouteConnectionsCommand(DiagramEditor editor,
			boolean routeAllConnections) {
		super("Route connections", editor); // NON-NLS
		this.routeAllConnections = routeAllConnections;
	}

	@Override
	public void execute() {
		// checks
		if (connectionsToRoute == null && elements == null) {
			// Exactly one of connectionsToRoute and elements must be set before execute.
			throw new IllegalArgumentException(
					"Either connections or elements to route connections  for must be set!"); // NON-NLS
		}
		if (connectionsToRoute != null && elements != null) {
			throw new IllegalArgumentException(
					"Ambiguous connections to route: Only one of connectionsToRoute OR elementsToRoute is allowed");
		}

		final DiagramEditor editor = getEditor();
		GraphicalViewer graphicalViewer = null;
		Object object = editor.getAdapter(GraphicalViewer.class);
		if (object != null) {
			graphicalViewer = (GraphicalViewer) object;
		}

		// The collected set is stored in connectionsToRoute while elements stays set, so calling
		// execute again on this instance throws the ambiguity exception.
		if ((graphicalViewer != null) && (connectionsToRoute == null)
				&& (elements != null)) {
			Map registry = graphicalViewer.getEditPartRegistry();
			// The LinkedHashSet drops duplicates, such as a connection between two requested
			// elements found from both of its ends, and keeps discovery order.
			this.connectionsToRoute = new LinkedHashSet<GraphicalEditPart>();
			for (Object child : elements) {
				GraphicalEditPart ep = null;
				// An element may be an edit part itself, a DiagramObject, or something the layout
				// or IAdaptable can adapt.
				if (child instanceof GraphicalEditPart) {
					ep = (GraphicalEditPart) child;
				} else {
					EditPart temp = null;
					DiagramObject actualModel = null;
					if (child instanceof DiagramObject) {
						actualModel = (DiagramObject) child;
					} else {
						// The layout adapter is tried first; the object's own IAdaptable adapter
						// is tried only when the layout yields no DiagramObject.
						actualModel = editor.getLayout()
								.findVisual(child, DiagramObject.class);
						if ((actualModel == null)
								&& (child instanceof IAdaptable)) {
							Object adapter = ((IAdaptable) child)
									.getAdapter(GraphicalEditPart.class);
							if (adapter != null) {
								ep = (GraphicalEditPart) adapter;
							}
						}
					}
					// A DiagramObject without a registered graphical edit part contributes no
					// connections.
					if (actualModel != null) {
						temp = (EditPart) registry.get(actualModel);
						if (temp instanceof GraphicalEditPart) {
							ep = (GraphicalEditPart) temp;
						}
					}
				}
				if (ep != null) {
					List destConnections = ep.getTargetConnections();
					Collection sourceConnections;
					// A DirectEditHost supplies its full list of source connections in
					// place of getSourceConnections().
					if (ep instanceof DirectEditHost) {
						sourceConnections = ((DirectEditHost) ep)
								.getAllConnections();
					} else {
						sourceConnections = ep.getSourceConnections();
					}

					// Ends are matched by elements.contains on the end edit part or its model, so a
					// connection counts as internal when either of them is in elements.
					if (!routeAllConnections) {
						// add all target connections whose source is not in
						// requestedElements
						for (Iterator iterator = destConnections.iterator(); iterator
								.hasNext();) {
							ConnectionEditPart connectionEP = (ConnectionEditPart) iterator
									.next();
							EditPart source = connectionEP.getSource();
							if (!elements.contains(source)
									&& !elements.contains(source.getModel())) {
								connectionsToRoute
										.add((GraphicalEditPart) connectionEP);
							}
						}
						// add all source connections whose target is not in
						// requestedElements
						for (Iterator iterator = sourceConnections.iterator(); iterator
								.hasNext();) {
							ConnectionEditPart connectionEP = (ConnectionEditPart) iterator
									.next();
							EditPart target = connectionEP.getTarget();
							if (!elements.contains(target)
									&& !elements.contains(target.getModel())) {
								connectionsToRoute
										.add((GraphicalEditPart) connectionEP);
							}
						}
					} else {
						// Both directions are added in full, and the set removes connections seen
						// twice.
						connectionsToRoute.addAll(destConnections);
						connectionsToRoute.addAll(sourceConnections);
					}
				}
			}
		}
		// When nothing was collected, no layout request is made.
		if (connectionsToRoute != null && !connectionsToRoute.isEmpty()) {
			final LayoutRequest layoutRequest = new LayoutRequest();
			// Requests only connection routing, limited to the collected connections.
			layoutRequest.setRouteConnections(true);
			layoutRequest.setConnections(connectionsToRoute);
			CommandHistory.applyLayout(editor, layoutRequest);
		}
	}

	public Collection<? extends Object> getElements() {
		return elements;
	}

	public void setElements(Collection<? extends Object> elements) {
		this.elements = elements;
	}

	public Collection<GraphicalEditPart> getConnectionsToRoute() {
		return connectionsToRoute;
	}

	public void setConnectionsToRoute(
			Collection<GraphicalEditPart> connectionsToRoute) {
		this.connectionsToRoute = connectionsToRoute;
	}

}
