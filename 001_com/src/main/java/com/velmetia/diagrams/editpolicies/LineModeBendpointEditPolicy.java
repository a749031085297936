package com.velmetia.diagrams.editpolicies;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.AbsoluteBendpoint;
import org.eclipse.draw2d.Bendpoint;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editpolicies.BendpointEditPolicy;
import org.eclipse.gef.handles.BendpointCreationHandle;
import org.eclipse.gef.handles.BendpointMoveHandle;
import org.eclipse.gef.requests.BendpointRequest;
import org.eclipse.gmf.runtime.gef.ui.internal.editpolicies.LineMode;

/**
 * Bendpoint edit policy of a connection that is drawn in a given line mode. Subclasses give the
 * commands for creating, moving and deleting bendpoints. In ORTHOGONAL_FREE mode the connection's
 * routing constraint holds its first and last points around the model's bendpoints, and the
 * orthogonal router turns between them: the handles and their requests count the model's
 * bendpoints alone, a bendpoint's move handle lies above the creation handles (a short segment's
 * lies on its corner), and the feedback puts the dragged point into the constraint one place on.
 * A moved bendpoint's feedback there only sets it in the constraint, and the move keeps it where
 * it is dropped: GEF's feedback takes the points around it from the drawn route, the router's own
 * corners (and reads past the route's end near a class), and deletes it when dropped on a line
 * between those.
 */
public abstract class LineModeBendpointEditPolicy extends BendpointEditPolicy {

	private final LineMode lineMode;

	/** Whether the constraint before the bendpoint being moved is saved. */
	private boolean moving;

	public LineModeBendpointEditPolicy(LineMode lineMode) {
		this.lineMode = lineMode;
	}

	public LineMode getLineMode() {
		return lineMode;
	}

	/**
	 * A creation handle on each segment of the route, for the place of the model's bendpoints
	 * that the segment follows; a move handle on each route point that is a model bendpoint (the
	 * router's own corners get none, nor do the bendpoints that the route passes by, such as one
	 * inside a class), after all creation handles, so that it takes the press.
	 */
	@Override
	protected List createSelectionHandles() {
		if (lineMode != LineMode.ORTHOGONAL_FREE) {
			return super.createSelectionHandles();
		}
		List<Object> handles = new ArrayList<Object>();
		ConnectionEditPart part = (ConnectionEditPart) getHost();
		PointList points = getConnection().getPoints();
		List<?> constraint = (List<?>) getConnection().getRoutingConstraint();
		int bendpoints = constraint == null ? 0 : constraint.size() - 2;
		int index = 0;
		for (int i = 0; i < points.size() - 1; i++) {
			handles.add(0, new BendpointCreationHandle(part, index, i));
			for (int b = index; b < bendpoints; b++) {
				if (((Bendpoint) constraint.get(b + 1)).getLocation().equals(points.getPoint(i + 1))) {
					handles.add(new BendpointMoveHandle(part, b, i + 1));
					index = b + 1;
					break;
				}
			}
		}
		return handles;
	}

	@Override
	public void showSourceFeedback(Request request) {
		if (lineMode != LineMode.ORTHOGONAL_FREE || !(request instanceof BendpointRequest)) {
			super.showSourceFeedback(request);
			return;
		}
		BendpointRequest bendpoint = (BendpointRequest) request;
		bendpoint.setIndex(bendpoint.getIndex() + 1);
		try {
			super.showSourceFeedback(request);
		} finally {
			bendpoint.setIndex(bendpoint.getIndex() - 1);
		}
	}

	@Override
	protected void showMoveBendpointFeedback(BendpointRequest request) {
		if (lineMode != LineMode.ORTHOGONAL_FREE) {
			super.showMoveBendpointFeedback(request);
			return;
		}
		if (!moving) {
			saveOriginalConstraint();
			moving = true;
		}
		Point location = request.getLocation().getCopy();
		getConnection().translateToRelative(location);
		List<Object> constraint = (List<Object>) getConnection().getRoutingConstraint();
		constraint.set(request.getIndex(), new AbsoluteBendpoint(location));
		getConnection().setRoutingConstraint(constraint);
	}

	@Override
	protected void eraseConnectionFeedback(BendpointRequest request) {
		super.eraseConnectionFeedback(request);
		moving = false;
	}
}
