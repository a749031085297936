package com.velmetia.diagrams.editpolicies;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.Shape;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Handle;
import org.eclipse.gef.editpolicies.ResizableEditPolicy;

public class ResizableHandlePolicy extends ResizableEditPolicy {


	/**
	 * Provides a customized set of handles, with separate types for moving
	 * and resizing.
	 */
	protected List<Handle> createSelectionHandles() {
		List<Handle> handles;
		// NONE gives drag handles only. -1 gives resize handles on every side. Any other mask
		// gives one move handle plus eight per-direction handles.
		if (getResizeDirections() == PositionConstants.NONE) {
			handles = DragHandleFactory.createHandles((GraphicalEditPart) getHost());
		} else if (getResizeDirections() == -1) {
			// all directions are resizable
			handles = ResizeHandleFactory.createHandles((GraphicalEditPart) getHost());
		} else {
			handles = new ArrayList<Handle>();
			GraphicalEditPart part = (GraphicalEditPart) getHost();
			handles.add(ResizeHandleFactory.createMoveHandle(((GraphicalEditPart) getHost())));
			// Add resize handles where necessary
			handles.add(createHandle(part, PositionConstants.EAST, PositionConstants.NONE));
			handles.add(createHandle(part, PositionConstants.SOUTH_EAST, PositionConstants.SOUTH_EAST));
			handles.add(createHandle(part, PositionConstants.SOUTH, PositionConstants.NONE));
			handles.add(createHandle(part, PositionConstants.SOUTH_WEST, PositionConstants.SOUTH_WEST));
			handles.add(createHandle(part, PositionConstants.WEST, PositionConstants.NONE));
			handles.add(createHandle(part, PositionConstants.NORTH_WEST, PositionConstants.NORTH_WEST));
			handles.add(createHandle(part, PositionConstants.NORTH, PositionConstants.NONE));
			handles.add(createHandle(part, PositionConstants.NORTH_EAST, PositionConstants.NORTH_EAST));
		}
		return handles;
	}

	/**
	 * A corner becomes a resize handle only when all its bits are in the resize directions. With
	 * NORTH|EAST allowed, NORTH_EAST resizes, but SOUTH_EAST gets a drag handle because SOUTH is
	 * missing.
	 */
	private Handle createHandle(GraphicalEditPart part, int direction, int expectedDirection){
		boolean resizeHandle = false;
		if (expectedDirection == PositionConstants.NONE
				&& (getResizeDirections() & direction) != expectedDirection) {
			resizeHandle = true;
		} else if ((getResizeDirections() & direction) == expectedDirection) {
			resizeHandle = true;
		}
		if (resizeHandle) {
			return ResizeHandleFactory.createHandle(part, direction);
		} else {
			return DragHandleFactory.createHandle(part, direction);
		}
	}

	/**
	 * Creates a shape that is an outline of the figure being dragged. The
	 * shape is used as feedback during drag and drop.
	 * 
	 * @return IFigure used as drag source feedback
	 */
	
	protected IFigure createDragSourceFeedbackFigure() {
		// The ghost shape starts at the initial feedback bounds and is placed on the feedback
		// layer before it is returned.
		Shape fig = GhostShapeFactory.getInstance().createShape(getInitialFeedbackBounds());
		addFeedback(fig);
		return fig;
	}
}
