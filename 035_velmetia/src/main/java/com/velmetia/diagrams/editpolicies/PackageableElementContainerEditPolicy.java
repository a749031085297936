package com.velmetia.diagrams.editpolicies;

import com.velmetia.command.OperationCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.shiftqualifier.MoveElementsCommand;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ContainerEditPolicy;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.PackageableElement;

/**
 * Container edit policy that allow move of {@link PackageableElement}.
 * 
 */
public class PackageableElementContainerEditPolicy extends ContainerEditPolicy {
  /**
   * Moves the packageable elements of the given edit parts into the host's package.
   * 
   * @param request
   *          request
   * @return command
   */
  @Override
  protected Command getAddCommand(final GroupRequest request) {
    List editParts = request.getEditParts();
    if (editParts.isEmpty()) {
      return null;
    }

    // Parts without a PackageableElement model are skipped and reported, and the remaining ones
    // still move.
    List<PackageableElement> toMove = new ArrayList<>();
    for (Object editPart : editParts) {
      PackageableElement element = toPackageableElement(editPart);
      if (element != null) {
        toMove.add(element);
      }
    }

    // When no part can be moved, there is no command.
    if (toMove.isEmpty()) {
      return null;
    }
    // The host's UML element must be a Package, or this cast fails.
    org.eclipse.uml2.uml.Package template = (org.eclipse.uml2.uml.Package) DiagramUtils.getModelElementOf(getHost());
    MoveElementsCommand.Parameters moveOperation = new MoveElementsCommand.Parameters(toMove, template);
    DiagramEditor domain = DiagramUtils.getEditorOf(getHost());
    return new OperationCommand(domain, moveOperation);
  }

  @Override
  protected Command getCreateCommand(final CreateRequest request) {
    return null;
  }

  /**
   * Returns PackageableElement object associated to given {@link EditPart}. It may return <code>null</code> if
   * element is not a {@link PackageableElement} instance.
   * 
   * @param object
   *          edit part
   * @return object or <code>null</code> object
   */
  private PackageableElement toPackageableElement(final Object object) {
    if (object instanceof EditPart) {
      EditPart part = (EditPart) object;
      Object modelObject = DiagramUtils.getModelElementOf(part);
      if (modelObject instanceof PackageableElement) {
        return (PackageableElement) modelObject;
      }
      else {
        // A part that cannot be moved is reported as a warning instead of aborting the whole drop.
        String message = String.format("Unable to move selected element into another package: %s ", object);
        UmlLabLogger.getInstance().logWarning(message, null);
      }
    }
    return null;
  }
}
