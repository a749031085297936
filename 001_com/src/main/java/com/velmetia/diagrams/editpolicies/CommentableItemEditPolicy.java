/*
 * Answers "toggleComment" requests for a node with one compound command over all text elements of
 * its TextContainer model. Each element gets a visibility command with false. Each element with no
 * style also gets a position beside the host figure and a fixed size. Hosts whose model is not a
 * TextContainer get an unexecutable command, and understandsRequest reports true only for the
 * toggle type.
 */
package com.velmetia.diagrams.editpolicies;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;

import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.TextContainer;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.command.SetVisibilityCommand;
import com.velmetia.obf.request.ToggleCommentRequest;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;

/**
 * Edit policy for nodes which support comments.
 */
public class CommentableItemEditPolicy extends GraphicalEditPolicy {

	public static final String POLICY_ID = "commentableItemEditPolicy";

	public CommentableItemEditPolicy() {

	}

	@Override
	public Command getCommand(Request request) {
		if (request.getType() == "toggleComment") {
			return createToggleCommentCommand((ToggleCommentRequest) request);

		}

		return super.getCommand(request);
	}

	private Command createToggleCommentCommand(ToggleCommentRequest request) {
		// Hosts whose model is not a TextContainer get a command that cannot execute.
		Command result = UnexecutableCommand.INSTANCE;

		if (getHost().getModel() instanceof TextContainer) {
			CompoundCommand gc = new CompoundCommand("Show comments");

			DiagramEditor editor = DiagramUtils.getEditorOf(getHost());

			// The first unstyled element sits 20 units right of and below the host's top-right
			// corner, and each later unstyled one moves another 20 in both directions. Example:
			// with the top-right at (300, 100), the first goes to (320, 120) and the second to
			// (340, 140).
			int offset = 20;

			TextContainer model = (TextContainer) getHost().getModel();
			for (TextElement commentModel : model.getAttributes()) {
				SetVisibilityCommand setVisCmd = new SetVisibilityCommand(editor, commentModel, false);

				gc.add(setVisCmd);

				// Comments without bounds are placed next to the node, each one further offset
				if (commentModel.getStyle() == null) {
					SetBoundsCommand cmd = new SetBoundsCommand(commentModel, editor);

					// getTopRight returns a new point, so translating it leaves the host bounds
					// unchanged.
					Point tr = getHostFigure().getBounds().getTopRight();
					tr.translate(offset, offset);
					cmd.setOffset(DiagramUtils.toDiagramPoint(tr));

					// Every placed element gets the same 200 by 150 size, converted to diagram
					// units.
					cmd.setSize(DiagramUtils.toDiagramSize(200.0, 150.0));
					gc.add(cmd);
					offset += 20;
				}

			}

			return gc;
		}
		return result;
	}

	@Override
	public boolean understandsRequest(Request req) {
		if (req.getType() == "toggleComment") {
			return true;
		}

		return false;
	}

}
