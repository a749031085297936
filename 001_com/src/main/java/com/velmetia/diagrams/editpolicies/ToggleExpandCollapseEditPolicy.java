/*
 * Turns toggleExpandCollapsedState requests on a container edit part into a compound of
 * SetVisibilityCommands. These cover the children of one compartment or of all compartments,
 * followed by a reroute of the host's connections when auto-layout is on. While active, one
 * listener is kept on the host and every descendant edit part, attached recursively in activate
 * and on each added child. On every selection change, the listener recomputes the selected state
 * and copies it to all compartment edit parts. activate requires a ContainerEditPart host, and
 * deactivate removes the listener from the same tree before dropping it.
 */
package com.velmetia.diagrams.editpolicies;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartListener;
import org.eclipse.gef.Request;
import org.eclipse.gef.Tool;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;
import org.eclipse.gef.tools.SelectionTool;

import com.velmetia.diagrams.CompartmentKind;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.command.RouteConnectionsCommand;
import com.velmetia.command.SetVisibilityCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editparts.ContainerEditPart;
import com.velmetia.obf.figures.OverlayProvider;
import com.velmetia.diagrams.layout.LayoutPlugin;
import com.velmetia.obf.request.ToggleExpandCollapsedStateRequest;
import com.velmetia.diagrams.tools.UniversalTool;
import com.velmetia.diagram.ui.CompartmentEditPart;
import com.velmetia.diagram.ui.CompartmentEditPart.DiagramNodeModel;
import com.velmetia.diagram.ui.DiagramUtils;

/**
 * An EditPolicy responsible for toggling the expanded/collapsed state of {@link CompartmentKind}s.
 */
public class ToggleExpandCollapseEditPolicy
                extends GraphicalEditPolicy {

  /**
   * Shared listener instance; the same object that was added must be removed, so it is created
   * once per activation and cleared only after removal.
   */
  private EditPartListener listener;

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.gef.editpolicies.AbstractEditPolicy#getCommand(org.eclipse.gef.Request)
   */
  @Override
  public Command getCommand(Request request) {
    if (request.getType().equals("toggleExpandCollapsedState")) {
      Command command = createToggleCommand((ToggleExpandCollapsedStateRequest) request);
      // Asking for the command also selects the host in the viewer, a side effect of the query
      // itself.
      getHost().getViewer().select(getHost());
      return command;
    }
    return super.getCommand(request);
  }

  protected boolean isSelectionOrDragTool() {
    Tool activeTool = getHost().getViewer().getEditDomain().getActiveTool();
    return (activeTool instanceof SelectionTool || activeTool instanceof UniversalTool);
  }

  private void refreshSelectedState(EditPart part) {
    boolean selectedState = isPartSelected(part);
    // Every compartment receives the same flag, so all compartments show one selected state
    // together.
    for (CompartmentEditPart editPart : getCompartmentContainer().getCompartments().values()) {
      editPart.setSelectedState(selectedState);
    }
  }

  private boolean isPartSelected(EditPart part) {
    boolean selectedState = false;
    // For the host itself, the result is whether it is selected in any way; any other part that is
    // not selected yields false.
    if (getHost() == part) {
      selectedState = part.getSelected() != EditPart.SELECTED_NONE;
    } else if (part.getSelected() != EditPart.SELECTED_NONE) {
      EditPart tmpPart = getHost();
      while (part != tmpPart && part.getParent() != null) {
        part = part.getParent();
      }
      selectedState = part != null;
    }
    return selectedState;
  }

  /**
   * Creates the toggle command. The input request has necessary parameters to
   * create the command.
   * 
   * @param toggleRequest
   *          the request
   * @return a command to perform the action
   */
  protected Command createToggleCommand(ToggleExpandCollapsedStateRequest toggleRequest) {
    if (getHost().getModel() instanceof DiagramObject) {
      DiagramEditor editor = DiagramUtils.getEditorOf(getHost());
      DiagramObject hostPart = (DiagramObject) getHost().getModel();
      CompoundCommand compCommand = new CompoundCommand("Toggle compartment state");
      CompartmentKind target = toggleRequest.getTarget();
      List<DiagramObject> children = null;
      // A null target means every compartment, and the children of all of them are gathered into
      // one list.
      if (target == null) {
        children = new LinkedList<DiagramObject>();
        for (CompartmentKind compartment : getCompartmentContainer().getCompartments().keySet()) {
          children.addAll(getCompartmentContainer().getCompartmentChildren(compartment));
        }
      } else {
        // The children are copied into a new list, so the loops below do not iterate the
        // container's own collection.
        children = new LinkedList<DiagramObject>(getCompartmentContainer().getCompartmentChildren(target));
      }
      boolean newState = false;
      switch (toggleRequest.getTargetNode()) {
        case HIDDEN:
        case VISIBLE:
          // The flag is true for HIDDEN and false for VISIBLE, and the same value goes to every
          // gathered child.
          newState = toggleRequest.getTargetNode() == DiagramNodeModel.HIDDEN;
          for (DiagramObject child : children) {
            compCommand.add(new SetVisibilityCommand(editor, child, newState));
          }
          break;
        case PARTIAL:
          List<DiagramObject> selectedParts = toggleRequest.getSelectedParts();
          for (DiagramObject child : children) {
            // Children found among the request's selected parts get false and all others true; for
            // example, children A, B, C with only B selected give true, false, true.
            newState = !selectedParts.contains(child);
            compCommand.add(new SetVisibilityCommand(editor, child, newState));
          }
          break;
        // Any other target node adds no visibility commands, though a reroute may still follow.
        default:
          break;
      }
      // The reroute is added after all visibility commands and covers only the host's model.
      if (LayoutPlugin.isAutoLayoutEnabled(editor)) {
        RouteConnectionsCommand routeCommand = new RouteConnectionsCommand(editor, false);
        routeCommand.setElements(Collections.singleton(hostPart));
        compCommand.add(routeCommand);
      }
      // The compound is returned without unwrap; with no children and auto-layout off it is empty,
      // which GEF reports as not executable.
      return compCommand;
    }
    // Hosts whose model is not a DiagramObject produce no command.
    return null;
  }

  /**
   * Checks whether the {@link ToggleExpandCollapsedStateRequest} can be understood.
   * 
   * @param request
   *          the input request
   * @return true iff requests of this type can be understood
   */
  @Override
  public boolean understandsRequest(Request request) {
    // Matches on the type string only, without checking the request class.
    if (request.getType().equals("toggleExpandCollapsedState")) {
      return true;
    }
    return super.understandsRequest(request);
  }

  /*
   * Returns the content figure when the host figure is an overlay provider.
   */
  @Override
  protected IFigure getHostFigure() {
    // Overlay hosts are unwrapped, so feedback works on the content figure.
    IFigure figure = super.getHostFigure();
    if (figure instanceof OverlayProvider) {
      figure = ((OverlayProvider) figure).getContentFigure();
    }
    return figure;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.gef.editpolicies.AbstractEditPolicy#activate()
   */
  @Override
  public void activate() {
    super.activate();
    // getCompartmentContainer casts the host without checking, so any other host type is rejected
    // here.
    if (!(getHost() instanceof ContainerEditPart)) {
      throw new IllegalStateException("ToggleExpandCollapseEditPolicys can only be installed on CompartmentContainerEditParts!");
    }
    addListenerRecursive(getHost());
    // Initial sync, so the compartments reflect the host's current selection before any change
    // event arrives.
    refreshSelectedState(getHost());
  }

  /**
   * Depth-first: children are handled before the part itself.
   */
  private void addListenerRecursive(EditPart part) {
    for (Object object : part.getChildren()) {
      addListenerRecursive((EditPart) object);
    }
    part.addEditPartListener(getListener());
  }

  private void removeListenerRecursive(EditPart part) {
    for (Object object : part.getChildren()) {
      removeListenerRecursive((EditPart) object);
    }
    part.removeEditPartListener(getListener());
  }

  private EditPartListener getListener() {
    if (listener == null) {
      listener = new CompartmentStateListener();
    }
    return listener;
  }

  private ContainerEditPart getCompartmentContainer() {
    return ((ContainerEditPart) getHost());
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.gef.editpolicies.AbstractEditPolicy#deactivate()
   */
  @Override
  public void deactivate() {
    removeListenerRecursive(getHost());
    // Cleared so the next activate creates and attaches a fresh listener.
    listener = null;
    super.deactivate();
  }

  /**
   * an EditPartListener that listens for compartment selection changes
   */
  private class CompartmentStateListener
                  extends EditPartListener.Stub {

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.EditPartListener.Stub
     * #selectedStateChanged(org.eclipse.gef.EditPart)
     */
    @Override
    public void selectedStateChanged(EditPart part) {
      // Fires for the host or any listened descendant, and the state is recomputed from the part
      // that changed.
      refreshSelectedState(part);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.EditPartListener.Stub#childAdded(org.eclipse.gef.EditPart, int)
     */
    @Override
    public void childAdded(EditPart child, int index) {
      // Grandchildren added later are caught too, because the new child now carries this listener.
      child.addEditPartListener(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.EditPartListener.Stub#removingChild(org.eclipse.gef.EditPart, int)
     */
    @Override
    public void removingChild(EditPart child, int index) {
      // Mirrors childAdded, so removed parts stop triggering selection refreshes.
      child.removeEditPartListener(this);
    }
  }
}
