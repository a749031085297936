/*
 * Builds selection handles whose resize drags also reroute connections. Each resize handle creates
 * a ResizeTracker whose command wraps the normal resize command together with a
 * RouteConnectionsCommand for the dragged parts, when auto-layout is enabled for the part's
 * editor. createHandles returns a plain move handle followed by resize handles for all eight
 * compass directions, going clockwise from east.
 */
package com.velmetia.diagrams.editpolicies;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Handle;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.handles.ResizeHandle;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.tools.ResizeTracker;

import com.velmetia.obf.bendpoint.TypedChangeBoundsRequest;
import com.velmetia.command.RouteConnectionsCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.figures.ElementMoveHandle;
import com.velmetia.diagrams.layout.LayoutPlugin;
import com.velmetia.diagram.ui.DiagramUtils;

public class ResizeHandleFactory {

  /**
   * The move handle keeps the default tracker of ElementMoveHandle; only resize handles get the
   * rerouting tracker.
   */
  public static Handle createMoveHandle(final GraphicalEditPart part) {
    return new ElementMoveHandle(part);
  }

  public static Handle createHandle(final GraphicalEditPart part, final int direction) {
    ResizeHandle handle = new ResizeHandle(part, direction) {

      @Override
      protected DragTracker createDragTracker() {
        // The tracker reuses the direction captured from the enclosing method, so it resizes along
        // the same edge or corner the handle sits on.
        return new ResizeTracker(getOwner(), direction) {

          @Override
          protected Command getCommand() {
            // The resize command is added first so rerouting runs after the new bounds are
            // applied. When no route command is added, unwrap yields just the resize command.
            CompoundCommand compCmd = new CompoundCommand();
            compCmd.add(super.getCommand());
            Request request = getSourceRequest();
            // Non-bounds requests and TypedChangeBoundsRequest instances skip rerouting; non-editable
            // editors skip it as well.
            if(request instanceof ChangeBoundsRequest && !(request instanceof TypedChangeBoundsRequest)) {
              DiagramEditor editor = DiagramUtils.getEditorOf(part);
              if(LayoutPlugin.isAutoLayoutEnabled(editor)) {
                RouteConnectionsCommand routeCommand = new RouteConnectionsCommand(editor, false);
                // Rerouting is limited to the edit parts carried in the request.
                routeCommand.setElements(((ChangeBoundsRequest) request).getEditParts());
                compCmd.add(routeCommand);
              }
            }
            return compCmd.unwrap();
          }

        };
      }

    };
    return handle;
  }

  /**
   * Creates an ArrayList of a move handle and the resize handles for all directions. Meant to be used by a
   * SelectionHandlesEditPolicy.
   * 
   * @param owner
   *          the EditPart of the selection feedback
   * @return list of handles
   */
  public static List<Handle> createHandles(final GraphicalEditPart owner) {
    final List<Handle> handles = new ArrayList<Handle>();

    handles.add(createMoveHandle(owner));
    handles.add(createHandle(owner, PositionConstants.EAST));
    handles.add(createHandle(owner, PositionConstants.SOUTH_EAST));
    handles.add(createHandle(owner, PositionConstants.SOUTH));
    handles.add(createHandle(owner, PositionConstants.SOUTH_WEST));
    handles.add(createHandle(owner, PositionConstants.WEST));
    handles.add(createHandle(owner, PositionConstants.NORTH_WEST));
    handles.add(createHandle(owner, PositionConstants.NORTH));
    handles.add(createHandle(owner, PositionConstants.NORTH_EAST));
    return handles;
  }
}
