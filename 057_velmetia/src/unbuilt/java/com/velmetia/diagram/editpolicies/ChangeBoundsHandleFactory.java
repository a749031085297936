/*
 * Supplies the selection handles for a graphical edit part: one move handle plus resize handles
 * whose drag tracker can extend the resize command. When layout preferences are on for the part's
 * editor, a finished resize also reselects the resized edit parts through a command chained after
 * the regular one inside one compound command, so both execute and undo together.
 */
package com.velmetia.diagram.editpolicies;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Handle;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.handles.ResizeHandle;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.tools.ResizeTracker;

import com.velmetia.obf.autolayout.ExcludedRequest;
import com.velmetia.diagrams.commands.SelectElementsCommand;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.obf.figures.SelectionMoveHandle;
import com.velmetia.obf.preferences.LayoutPreferences;
import com.velmetia.diagram.ui.DiagramUtils;

/**
 * Creates custom {@link Handle}s for moving and resizing.
 */
public class ChangeBoundsHandleFactory {

	public static Handle createMoveHandle(final GraphicalEditPart part) {
		return new SelectionMoveHandle(part);
	}

	public static Handle createResizeHandle(final GraphicalEditPart part, final int direction) {
		return new ResizeHandle(part, direction) {

			@Override
			protected DragTracker createDragTracker() {
				return new ResizeTracker(getOwner(), direction) {
					@Override
					protected Command getCommand() {
						// The tracker's own resize command goes in first so the reselect step runs
						// after the bounds change.
						CompoundCommand command= new CompoundCommand();
						command.add(super.getCommand());
						Request request= getSourceRequest();
						// Requests that are not ChangeBoundsRequests, and those marked as
						// ExcludedRequest, get only the plain resize command.
						if (request instanceof ChangeBoundsRequest && !(request instanceof ExcludedRequest)) {
							DiagramEditor editor= DiagramUtils.getEditorOf(part);
							if (LayoutPreferences.isEnabled(editor)) {
								ChangeBoundsRequest realRequest= (ChangeBoundsRequest) request;
								SelectElementsCommand selectCommand= new SelectElementsCommand(editor, false);
								selectCommand.setElements(realRequest.getEditParts());
								command.add(selectCommand);
							}
						}
						// When only the resize command was added, unwrap hands back that command
						// itself rather than a one-element compound.
						return command.unwrap();
					}
				};
			}
		};
	}

	public static List<Handle> createHandles(final GraphicalEditPart part) {
		List<Handle> handles= new ArrayList<Handle>();
		handles.add(createMoveHandle(part));
		// Each call passes its own direction value, so the list holds one move handle followed by
		// eight resize handles.
		handles.add(createResizeHandle(part, 16));
		handles.add(createResizeHandle(part, 20));
		handles.add(createResizeHandle(part, 4));
		handles.add(createResizeHandle(part, 12));
		handles.add(createResizeHandle(part, 8));
		handles.add(createResizeHandle(part, 9));
		handles.add(createResizeHandle(part, 1));
		handles.add(createResizeHandle(part, 17));
		return handles;
	}
}
