package com.velmetia.obf.layout;

import java.util.Collection;

import org.eclipse.gef.GraphicalEditPart;

import com.velmetia.diagrams.connection.RoutingOptions;

/**
 * The routing options of a layout run, in the terms the editor's commands use: a partial layout
 * locks the placed nodes (source lock), routing connections only locks the nodes altogether
 * (target lock), the edit parts or connections are the targets of the run, and an animated run is
 * made visible.
 */
public class LayoutRequest extends RoutingOptions {

	private boolean refreshView;

	private boolean singleElement;

	public LayoutRequest() {
		super();
	}

	public LayoutRequest(boolean partial, boolean routeConnections) {
		super(partial, routeConnections);
	}

	public void setPartial(boolean partial) {
		setSourceLocked(partial);
	}

	public void setRouteConnections(boolean routeConnections) {
		setTargetLocked(routeConnections);
	}

	public void setConnections(Collection<? extends GraphicalEditPart> connections) {
		setTargets(connections);
	}

	public void setEditParts(Collection<? extends GraphicalEditPart> editParts) {
		setTargets(editParts);
	}

	public void setAnimated(boolean animated) {
		setVisible(animated);
	}

	/**
	 * The layout job refreshes the edit parts of the diagram before each run; the flag records the
	 * caller's wish.
	 */
	public void setRefreshView(boolean refreshView) {
		this.refreshView = refreshView;
	}

	public boolean isRefreshView() {
		return refreshView;
	}

	/**
	 * Marks a run for the connections of one inserted element; the flag records the caller's wish.
	 */
	public void setSingleElement(boolean singleElement) {
		this.singleElement = singleElement;
	}

	public boolean isSingleElement() {
		return singleElement;
	}
}
