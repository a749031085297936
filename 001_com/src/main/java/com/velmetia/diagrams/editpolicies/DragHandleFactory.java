package com.velmetia.diagrams.editpolicies;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Handle;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.handles.ResizeHandle;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.swt.graphics.Cursor;

import com.velmetia.obf.figures.ElementMoveHandle;

/**
 * Stateless factory of selection handles.
 */
public class DragHandleFactory {

  /**
   * Create a ResizeHandle object (a ChangeBoundsHandle) for the provided parameters. This handle will use a
   * <code>DragEditPartsTracker</code> and set its cursor to {@link SharedCursors#SIZEALL}.
   *
   * @param owner
   *          the GraphicalEditPart that the handle will be attached to
   * @param dir
   *          the direction of the handle (PositionConstants.EAST, etc.)
   * @return the Handle
   */
  public static Handle createHandle(GraphicalEditPart owner, int dir) {
    // The tracker is a new DragEditPartsTracker, so dragging this handle drags parts rather than
    // resizing them.
    return createHandle(owner, dir, new DragEditPartsTracker(owner), SharedCursors.SIZEALL);
  }

  /**
   * Create a ResizeHandle object (a ChangeBoundsHandle) for the provided parameters.
   *
   * @param owner
   *          the GraphicalEditPart that the handle will be attached to
   * @param dir
   *          the direction of the handle (PositionConstants.EAST, etc.)
   * @param tracker
   *          the drag tracker
   * @param cursor
   *          the cursor to set on enter
   * @return the Handle
   */
  public static Handle createHandle(GraphicalEditPart owner, int dir, DragTracker tracker, Cursor cursor) {
    // Tracker and cursor are passed through unchanged, including null as sent by
    // createHandles(part).
    ResizeHandle handle = new ResizeHandle(owner, dir);
    handle.setCursor(cursor);
    handle.setDragTracker(tracker);
    return handle;
  }

  /**
   * Creates an ArrayList of a move handle and corner handles without a drag tracker or cursor. Meant to be used by a
   * SelectionHandlesEditPolicy.
   *
   * @param part
   *          the EditPart of the selection feedback
   * @return list of handles
   */
  public static List<Handle> createHandles(GraphicalEditPart part) {
    return createHandles(part, null, null);
  }

  /**
   * Creates an ArrayList of a move handle and corner handles with the provided <code>tracker</code> and
   * <code>cursor</code>. Meant to be used by a SelectionHandlesEditPolicy.
   *
   * @param part
   *          the EditPart of the selection feedback
   * @param tracker
   *          the drag tracker to be set on all the handles
   * @param cursor
   *          the cursor to use on all the handles
   *
   * @return list of handles
   */
  public static List<Handle> createHandles(GraphicalEditPart part, DragTracker tracker, Cursor cursor) {
    // Move handle first, then only the four corner handles. Unlike
    // ResizeHandleFactory.createHandles, no edge handles are created.
    List<Handle> handles = new ArrayList<Handle>();
    handles.add(createMoveHandle(part, tracker, cursor));
    handles.add(createHandle(part, PositionConstants.SOUTH_EAST, tracker, cursor));
    handles.add(createHandle(part, PositionConstants.SOUTH_WEST, tracker, cursor));
    handles.add(createHandle(part, PositionConstants.NORTH_WEST, tracker, cursor));
    handles.add(createHandle(part, PositionConstants.NORTH_EAST, tracker, cursor));
    return handles;
  }

  private static Handle createMoveHandle(GraphicalEditPart part, DragTracker tracker, Cursor cursor) {

    ElementMoveHandle handle = new ElementMoveHandle(part);
    handle.setDragTracker(tracker);
    handle.setCursor(cursor);
    return handle;
  }

}
