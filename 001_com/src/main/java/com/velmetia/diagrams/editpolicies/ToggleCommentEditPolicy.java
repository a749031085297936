/*
 * Answers toggleCommentExpand requests from a comment edit part with a ToggleCommentExpandCommand
 * built for the host and its editor. A request of that type that is not a
 * ToggleCommentExpandRequest is logged as a warning and then passed to the superclass like any
 * other request.
 */
package com.velmetia.diagrams.editpolicies;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;

import com.velmetia.command.ToggleCommentExpandCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editparts.CommentEditPart;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.request.ToggleCommentExpandRequest;
import com.velmetia.diagram.ui.DiagramUtils;

/**
 * Edit policy that is responsible for toggling the expanded state of comments.
 */
public class ToggleCommentEditPolicy
                extends GraphicalEditPolicy {

  @Override
  public Command getCommand(Request request) {
    if ("toggleCommentExpand".equals(request.getType())) {
      // Both the type string and the request class must match; the string alone is not enough to
      // build the command.
      if (request instanceof ToggleCommentExpandRequest) {
        return createToggleCommand();
      } else {
        UmlLabLogger.getInstance()
                        .logWarning("GEF Command could not be created: " + ToggleCommentEditPolicy.class.getSimpleName()
                                        + " received an unexpected Request instance for the request constant \""
                                        + "toggleCommentExpand" + "\"",
                                        new RuntimeException());
      }
    }
    return super.getCommand(request);
  }

  private Command createToggleCommand() {
    DiagramEditor editor = DiagramUtils.getEditorOf(getHost());
    // The host is cast to CommentEditPart, so the policy works only when installed on comment
    // parts.
    CommentEditPart commentPart = (CommentEditPart) getHost();
    return new ToggleCommentExpandCommand(editor, commentPart);
  }
}
