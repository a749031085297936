package com.velmetia.diagram.editpolicies;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Handle;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.handles.ResizeHandle;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.swt.graphics.Cursor;

import com.velmetia.obf.figures.SelectionMoveHandle;

/**
 * Creates {@link Handle}s with a given drag tracker and cursor.
 */
public class ResizeHandleFactory {

	/**
	 * Create a new resize handle that uses a {@link DragEditPartsTracker} and the {@link SharedCursors#SIZEALL} cursor.
	 *
	 * @param part the {@link org.eclipse.gef.EditPart} for which to create the handle
	 * @param direction the direction of the handle
	 * @return the resize handle
	 */
	public static Handle createResizeHandle(GraphicalEditPart part, int direction) {
		// Each handle gets its own new tracker bound to the part.
		return createResizeHandle(part, direction, new DragEditPartsTracker(part), SharedCursors.SIZEALL);
	}

	/**
	 * Create a new resize handle with the given tracker and cursor.
	 *
	 * @param part the {@link org.eclipse.gef.EditPart} for which to create the handle
	 * @param direction the direction of the handle
	 * @param tracker the DragTracker to be used while dragging the handle
	 * @param cursor the cursor to be set for the returned handle
	 * @return the resize handle
	 */
	public static Handle createResizeHandle(GraphicalEditPart part, int direction, DragTracker tracker, Cursor cursor) {
		ResizeHandle resizeHandle= new ResizeHandle(part, direction);
		resizeHandle.setCursor(cursor);
		resizeHandle.setDragTracker(tracker);
		return resizeHandle;
	}

	/**
	 * Returns a new {@link List} of {@link Handle}s including a {@link #createMoveHandle(GraphicalEditPart, DragTracker, Cursor) move handle}
	 * as well as four {@link #createResizeHandle(GraphicalEditPart, int, DragTracker, Cursor) resize handles}.
	 *
	 * @param part the element to create handles for.
	 * @return the list of handles
	 */
	public static List<Handle> createDefaultHandles(GraphicalEditPart part) {
		// The null tracker and cursor are passed to every handle unchanged.
		return createHandles(part, null, null);
	}

	/**
	 * Returns a new {@link List} of {@link Handle}s including a {@link #createMoveHandle(GraphicalEditPart,  DragTracker, Cursor) move handle}
	 * as well as four {@link #createResizeHandle(GraphicalEditPart, int, DragTracker, Cursor) resize handles}.
	 *
      * @param part the element to create handles for.
      * @return the list of handles
      */
     public static List<Handle> createHandles(GraphicalEditPart part, DragTracker tracker, Cursor cursor) {
          // Holds one move handle and then four resize handles. The direction values go to
          // ResizeHandle exactly as written.
          List<Handle> handles= new ArrayList<Handle>();
          // All five handles share the single tracker and cursor passed in.
          handles.add(createMoveHandle(part, tracker, cursor));
         handles.add(createResizeHandle(part, 20, tracker, cursor));
         handles.add(createResizeHandle(part, 12, tracker, cursor));
         handles.add(createResizeHandle(part, 9, tracker, cursor));
         handles.add(createResizeHandle(part, 17, tracker, cursor));
         return handles;
     }

	/**
	 * @see #createHandles(GraphicalEditPart, DragTracker, Cursor)
	 */
	private static Handle createMoveHandle(GraphicalEditPart part, DragTracker tracker, Cursor cursor) {
          SelectionMoveHandle moveHandle = new SelectionMoveHandle(part);
          moveHandle.setDragTracker(tracker);
          moveHandle.setCursor(cursor);
          return moveHandle;
     }
}
