/*
 * Resize handle whose drag tracker, when the normal resize command can run, bundles that command
 * with a ResizeRelatedCommand. The extra command is built for the owner's editor and for the edit
 * parts being resized. Requests that are not ChangeBoundsRequests, or that are
 * ResizeNoUpdateRequests, get no extra command.
 */
package com.velmetia.classdiagram.figure;

import com.velmetia.obf.commands.ResizeRelatedCommand;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.resize.ResizeNoUpdateRequest;

import org.eclipse.draw2d.Locator;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.handles.ResizeHandle;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.tools.ResizeTracker;
import org.eclipse.swt.graphics.Cursor;

public class ConditionalResizeHandle
  extends ResizeHandle
{
  /**
   * Only the direction constructor sets this. The locator-and-cursor constructor leaves it at 0,
   * and the tracker then receives 0.
   */
  private int direction = 0;
  
  public ConditionalResizeHandle(GraphicalEditPart paramGraphicalEditPart, int paramInt)
  {
    super(paramGraphicalEditPart, paramInt);
    direction = paramInt;
  }
  
  public ConditionalResizeHandle(GraphicalEditPart paramGraphicalEditPart, Locator paramLocator, Cursor paramCursor)
  {
    super(paramGraphicalEditPart, paramLocator, paramCursor);
  }
  
  public DragTracker getDragTracker()
  {
    return new ResizeTracker(getOwner(), direction)
    {
      @SuppressWarnings("rawtypes")
      @Override
	  protected Command getCommand()
      {
        Command localCommand1 = super.getCommand();
        // A null or non-executable command is returned as it is, not wrapped.
        if ((localCommand1 != null) && (localCommand1.canExecute()))
        {
          CompoundCommand localCompoundCommand = new CompoundCommand();
          localCompoundCommand.add(localCommand1);
          Request localRequest = getSourceRequest();
          if (((localRequest instanceof ChangeBoundsRequest)) && (!(localRequest instanceof ResizeNoUpdateRequest)))
          {
            ResizeRelatedCommand localObject = new ResizeRelatedCommand(DiagramUtils.getEditorOf(getOwner()), false);
            ((ResizeRelatedCommand)localObject).setEditParts(((ChangeBoundsRequest)localRequest).getEditParts());
            localCompoundCommand.add((Command)localObject);
          }
          // unwrap returns the base command alone when nothing else was added, and the whole
          // compound otherwise.
          Object localObject = localCompoundCommand.unwrap();
          return (Command)localObject;
        }
        return localCommand1;
      }
    };
  }
}
