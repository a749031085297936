/*
 * Aligns two or more selected sibling edit parts in the active editor to one edge or to the center
 * of the last-selected part, and runs the alignment as one undoable compound command. execute
 * turns the "alignmentType" parameter into a draw2d position constant. createAlignmentCommand
 * filters the selection through getAlignableParts, takes the primary part's absolute bounds from
 * getAlignmentRectangle, and asks each remaining part for its command under one shared
 * AlignmentRequest. The command runs on the editor's command stack, and the alignment dropdown is
 * refreshed whenever the parameter names a known alignment, even if nothing was aligned.
 */
package com.velmetia.diagrams.handlers;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.requests.AlignmentRequest;
import org.eclipse.gef.tools.ToolUtilities;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handles alignment of elements.
 * 
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class AlignElementsHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		String commandId = event.getParameter("alignmentType"); //$NON-NLS-1$
		int action = this.getAlignmentType(commandId);
		// Zero is what getAlignmentType returns for a missing or unknown parameter, so an
		// unrecognised value neither aligns anything nor refreshes the dropdown.
		if (action == 0) {
			return null;
		}

		final Command command = this.createAlignmentCommand(event, action);

		// A null command means fewer than two alignable parts were left after filtering.
		if (command != null) {
			final IEditorPart activeEditor = HandlerUtil.getActiveEditor(event);
			CommandStack commandStack = activeEditor.getAdapter(CommandStack.class);
			if (commandStack != null) {
				commandStack.execute(command);
			}
		}

		// refresh the alignment dropdown
		ICommandService commandService = PlatformUI.getWorkbench().getService(
				ICommandService.class);
		commandService.refreshElements(
				"com.velmetia.diagrams.editor.alignElementsDropdownCommand", null); //$NON-NLS-1$

		return null;
	}

	private Command createAlignmentCommand(ExecutionEvent event, int alignmentType) {
		IStructuredSelection selection = (IStructuredSelection) HandlerUtil.getCurrentSelection(event);

		// The same request object first filters the parts that understand REQ_ALIGN; later, with
		// its rectangle and alignment set, it collects each part's command.
		final AlignmentRequest request = new AlignmentRequest(RequestConstants.REQ_ALIGN);
		List selectedEditParts = getAlignableParts(selection, request);
		if (selectedEditParts.size() < 2) {
			return null;
		}

		request.setAlignmentRectangle(getAlignmentRectangle(selectedEditParts, request));
		request.setAlignment(alignmentType);

		CompoundCommand alignCommand = new CompoundCommand();
		for (int i = 0; i < selectedEditParts.size(); i++) {
			EditPart child = (EditPart) selectedEditParts.get(i);
			alignCommand.add(child.getCommand(request));
		}
		//in case nothing can be aligned the command will not produce results.
		//but this is not indicated to that class via an exception or something.
		return alignCommand;
	}

	// Maps the parameter to draw2d constants, where "center" is the horizontal center and "middle"
	// the vertical middle; a null parameter matches no string and yields 0.
	private int getAlignmentType(String action) {
		if ("left".equals(action)) { //$NON-NLS-1$
			return PositionConstants.LEFT;
		}
		if ("right".equals(action)) { //$NON-NLS-1$
			return PositionConstants.RIGHT;
		}
		if ("top".equals(action)) { //$NON-NLS-1$
			return PositionConstants.TOP;
		}
		if ("bottom".equals(action)) { //$NON-NLS-1$
			return PositionConstants.BOTTOM;
		}
		if ("center".equals(action)) { //$NON-NLS-1$
			return PositionConstants.CENTER;
		}
		if ("middle".equals(action)) { //$NON-NLS-1$
			return PositionConstants.MIDDLE;
		}
		return 0;
	}

	/**
	 * Returns the alignment rectangle. The last object is considered to be the primary object.
	 */
	protected Rectangle getAlignmentRectangle(List selectedEpts, Request request) {
		// The last list element is the primary part; its bounds are copied and translated from its
		// figure's coordinates to absolute ones, so every part is aligned against a reference that
		// does not depend on figure nesting.
		GraphicalEditPart primary = (GraphicalEditPart) selectedEpts.get(selectedEpts.size() - 1);
		PrecisionRectangle rect = new PrecisionRectangle(primary.getFigure().getBounds());
		primary.getFigure().translateToAbsolute(rect);
		return rect;
	}

	protected List getAlignableParts(IStructuredSelection selection, Request request) {
		List selectedEPs = selection.toList();
		// Only the first element is checked for GraphicalEditPart; an empty selection, or a first
		// element that is not graphical, gives no alignable parts.
		if (selectedEPs.isEmpty() || !(selectedEPs.get(0) instanceof GraphicalEditPart)) {
			return Collections.emptyList();
		}

		// The primary part is captured before filtering, because filtering can drop it, and then
		// the alignment is refused below. Example: selecting A, B and then C, where C lies inside
		// A, removes C as a dependant, so the primary is gone and the result is empty.
		Object primary = selectedEPs.get(selectedEPs.size() - 1);
		selectedEPs = ToolUtilities.getSelectionWithoutDependants(selectedEPs);
		ToolUtilities.filterEditPartsUnderstanding(selectedEPs, request);

		// Every remaining part must share the first part's parent; a single part under another
		// container empties the result.
		if (selectedEPs.size() >= 2 && selectedEPs.contains(primary)) {
			EditPart parent = ((EditPart) selectedEPs.get(0)).getParent();
			for (int i = 1; i < selectedEPs.size(); i++) {
				if (((EditPart) selectedEPs.get(i)).getParent() != parent) {
					return Collections.EMPTY_LIST;
				}
			}
		} else {
			return Collections.EMPTY_LIST;
		}

		return selectedEPs;
	}
}
