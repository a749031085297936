/*
 * Builds the GEF commands that create and reconnect dependency and usage connections. On the first
 * click, getConnectionCreateCommand makes a command for the requested kind, applies the source
 * anchor, sets the host as source, attaches listeners and stores the command as the request's
 * start command. On the second click, getConnectionCompleteCommand takes that same object back
 * from the request and sets the host as target. ConnectionCommandListener refreshes the diagram
 * after completion and lays out the new edge. Reconnecting a dependency end builds a
 * ReconnectDependencyCommand, which the inherited chainReconnectCommand then extends.
 */
package com.velmetia.diagrams.editpolicies;

import java.util.Collections;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.ReconnectRequest;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

import com.velmetia.diagrams.OperationNode;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.OperationContainer;
import com.velmetia.command.ExecutionResult;
import com.velmetia.command.RefreshDiagramCommand;
import com.velmetia.command.ResultListener;
import com.velmetia.command.SelectVisualElementCommand;
import com.velmetia.obf.bendpoint.ConnectionEnd;
import com.velmetia.editor.commands.AbstractCommand2;
import com.velmetia.editor.commands.ConnectionCommand;
import com.velmetia.editor.commands.CreateDependencyCommand;
import com.velmetia.editor.commands.CreateUsageCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.history.CommandHistory;
import com.velmetia.obf.layout.LayoutRequest;
import com.velmetia.commands.reconnect.ReconnectDependencyCommand;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.ElementKind;

public class ConnectionCreationEditPolicy extends BaseConnectionEditPolicy {

  protected Command getConnectionCompleteCommand(CreateConnectionRequest req) {
    // A missing start command, or one that is not a ConnectionCommand, leaves nothing to complete,
    // so null is returned and the host is not accepted as target.
    if (req.getStartCommand() == null) {
      return null;
    }
    if (!(req.getStartCommand() instanceof ConnectionCommand)) {
      return null;
    }

    ConnectionCommand cc=(ConnectionCommand)req.getStartCommand();
    // The command stored at the first click is finished and returned here, so the whole connection
    // runs as that one command; the anchor is applied for the target end, as it was for the source
    // end at the start.
    cc.setTarget((DiagramObject)getHost().getModel());
    applyAnchorChange(cc, req, ConnectionEnd.TARGET);
    return cc;
  }

  /**
   * Attached to every create command by getConnectionCreateCommand; only onCompleted does any
   * work.
   */
  public static final class ConnectionCommandListener implements ResultListener {

    private final DiagramEditor domain;

    private final EditPartViewer viewer;

    public ConnectionCommandListener(DiagramEditor domain, EditPartViewer viewer) {
      this.domain=domain;
      this.viewer=viewer;
    }

    public void onPending(ExecutionResult<?> result) {
      // nothing
    }

    public void onCompleted(ExecutionResult<?> result) {
      // The diagram is refreshed and the viewer flushed so that pending updates are processed
      // before the edit part registry is searched for the new edge below.
      new RefreshDiagramCommand(this.domain).execute();
      Object adapter=this.domain.getAdapter(GraphicalViewer.class);
      if (adapter != null) {
        ((GraphicalViewer)adapter).flush();
      }
      DiagramObject element=result.getElement();
      // Only an EdgeElement result that has a graphical edit part gets an animated layout, run
      // through CommandHistory for that single part; any other result stops after the refresh.
      if (element instanceof EdgeElement) {
        Object object=this.viewer.getEditPartRegistry().get(element);
        if (object instanceof GraphicalEditPart) {
          LayoutRequest request=new LayoutRequest();
          request.setAnimated(true);
          request.setEditParts(Collections.singleton((GraphicalEditPart)object));
          request.setRefreshView(true);
          CommandHistory.execute(this.domain, request);
        }
      }
    }
  }

  protected Command getConnectionCreateCommand(CreateConnectionRequest req) {
    DiagramEditor domain=DiagramUtils.getEditorOf(getHost());
    AbstractCommand2 result=createConnectionCommand(req);
    // createConnectionCommand gives null for unsupported kinds; then nothing is stored as start
    // command, so the completing click also returns null.
    if (result != null) {
      if (result instanceof ConnectionCommand) {
        applyAnchorChange((ConnectionCommand)result, req, ConnectionEnd.SOURCE);
        ((ConnectionCommand)result).setSource((DiagramObject)getHost().getModel());
      }
      // Both listeners are added before the command is stored in the request, so they travel with
      // it to the completing click.
      result.addListener(new SelectVisualElementCommand(domain, Collections.emptyList(), false, true));
      result.addListener(new ConnectionCommandListener(domain, getHost().getViewer()));
      req.setStartCommand(result);
    }
    return result;
  }

  protected AbstractCommand2<?, ?> createConnectionCommand(CreateConnectionRequest req) {
    DiagramEditor domain=DiagramUtils.getEditorOf(getHost());
    Object elementKind= req.getNewObjectType();
    // DEPENDENCY gives a CreateDependencyCommand and USAGE a CreateUsageCommand; any other kind,
    // null included, gives null.
    if (ElementKind.DEPENDENCY.equals(elementKind)) {
      return new CreateDependencyCommand(domain);
    }
    if (ElementKind.USAGE.equals(elementKind)) {
      return new CreateUsageCommand(domain);
    }
    return null;
  }

  protected Command getReconnectSourceCommand(ReconnectRequest req) {
    return createReconnectCommand(req, ConnectionEnd.SOURCE);
  }

  protected Command getReconnectTargetCommand(ReconnectRequest req) {
    return createReconnectCommand(req, ConnectionEnd.TARGET);
  }

  private Command createReconnectCommand(ReconnectRequest request, ConnectionEnd end) {
    Command cmd=createAnchorCommand(request, end);
    // Null from createAnchorCommand refuses the reconnection; otherwise the reconnect command is
    // chained onto it.
    if (cmd != null) {
      return chainReconnectCommand(request, end, cmd);
    }
    return null;
  }

  protected Command createAnchorCommand(ReconnectRequest req, ConnectionEnd end) {
    AbstractConnectionEditPart connPart=(AbstractConnectionEditPart)req.getConnectionEditPart();
    Element element=(Element)DiagramUtils.getModelElementOf(connPart);
    EditPart targetPart=req.getTarget();
    Element targetModel=(Element)DiagramUtils.getModelElementOf(targetPart);
    DiagramEditor domain=DiagramUtils.getEditorOf(getHost());
    ReconnectDependencyCommand result=null;
    // Only a Dependency connection dropped on a NamedElement can be reconnected; the connection
    // model is then cast to OperationNode and the target part's model to OperationContainer.
    if (element instanceof Dependency && targetModel instanceof NamedElement) {
      OperationNode connModel=(OperationNode)connPart.getModel();
      OperationContainer oldEnd;
      // Moving the source replaces the return-parameters end; moving the target replaces the
      // parameters end.
      if (end == ConnectionEnd.SOURCE) {
        oldEnd=connModel.getReturnParameters();
      } else {
        oldEnd=connModel.getParameters();
      }
      OperationContainer newEnd=(OperationContainer)targetPart.getModel();
      // No command is made when the new end equals the connection's other end, so a move that
      // would put both ends on one container returns null.
      if ((end == ConnectionEnd.SOURCE && newEnd != connModel.getParameters()) || (end == ConnectionEnd.TARGET && newEnd != connModel.getReturnParameters())) {
        result=new ReconnectDependencyCommand(domain, end, oldEnd, newEnd, connModel);
      }
    }
    return result;
  }


}
