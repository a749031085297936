/*
 * Collapses or expands, depending on the "collapse" parameter, the model elements of the selected
 * edit parts, or every node of the diagram when the diagram's own part is selected, and does it
 * all in one compound command. Each element's command comes from DiagramUtils, and the connections
 * attached to that element's edit part are collected so that a LayoutDiagramCommand appended at
 * the end relayouts just those connections. The compound runs on the editor's command stack
 * between the start and the run of a draw2d animation.
 */
package com.velmetia.diagrams.handlers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.draw2d.Animation;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.command.LayoutDiagramCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editparts.AbstractDiagramEditPart;
import com.velmetia.diagrams.editparts.AbstractModelElementEditPart;
import com.velmetia.obf.layout.LayoutRequest;
import com.velmetia.diagram.ui.DiagramUtils;

/**
 * Collapses or expands all related elements that are selected.
 * 
 */
public class CollapseElementsHandler extends AbstractHandler implements IHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		IStructuredSelection selection = (IStructuredSelection) HandlerUtil.getCurrentSelection(event);
		// parseBoolean gives true only for "true" in any letter case, so a missing parameter means
		// expand.
		boolean collapsed = Boolean.parseBoolean(event.getParameter("collapse")); //$NON-NLS-1$
		// The active editor must be a DiagramEditor, because the cast and the later getAdapter
		// call depend on it.
		DiagramEditor editor = (DiagramEditor) HandlerUtil.getActiveEditor(event);
		DiagramGraph diagram = null;
		CompoundCommand command = new CompoundCommand();
		Collection<DiagramObject> collapsedElements = new ArrayList<DiagramObject>();
		// store visual elements that might need to be relayouted
		final Collection<Object> possibleModifiedParts = new ArrayList<Object>();
		for (Object object : selection) {
			if (object instanceof AbstractDiagramEditPart) {
				diagram = ((AbstractDiagramEditPart) object).getDiagramModel();
				// The loop stops at the first diagram part, so element parts selected after it are
				// handled only through the diagram's nodes below.
				break;
			} else if (object instanceof AbstractModelElementEditPart) {
				DiagramObject model = ((AbstractModelElementEditPart) object).getDiagramElement();
				Command collapseCommand = this.createCollapseCommand(editor, model, collapsed,
						possibleModifiedParts);
				command.add(collapseCommand);
				collapsedElements.add(model);
			}

		}
		// if the diagram itself is selected, process all of its nodes that were not processed yet
		if (diagram != null) {
			for (Iterator<? extends DiagramObject> iterator = diagram.getNodes().iterator(); iterator
					.hasNext();) {
				DiagramObject model = iterator.next();
				// The contains check keeps a node selected before the diagram part from getting a
				// second command; for example, a selected node N gets one command, not two.
				if (!collapsedElements.contains(model)) {
					Command collapseCommand = this.createCollapseCommand(editor, model, collapsed,
							possibleModifiedParts);
					command.add(collapseCommand);
					collapsedElements.add(model);
				}
			}
		}

		CommandStack commandStack = (CommandStack) editor.getAdapter(CommandStack.class);
		if (commandStack != null) {
			// The layout targets only the collected connections and is skipped when no element had
			// any.
			if (!possibleModifiedParts.isEmpty()) {
				command.add(new LayoutDiagramCommand(editor, new LayoutRequest(true, true) {

					@Override
					public Collection<Object> getTargets() {
						// The anonymous request returns the collection by reference, and that
						// collection is already filled when the request is built.
						return possibleModifiedParts;
					}

				}));
			}

			if (shouldAnimate()) {
				// markBegin records the figures' current state, and run after execute animates
				// them from that state to the layout produced by the command.
				Animation.markBegin();
			}
			commandStack.execute(command);
			if (shouldAnimate()) {
				Animation.run();
			}
		}

		return null;
	}

	private Command createCollapseCommand(DiagramEditor editor, DiagramObject model,
			boolean collapsed, Collection<Object> possibleModifiedParts) {
		GraphicalViewer viewer = ((GraphicalViewer) editor.getAdapter(GraphicalViewer.class));
		Command result = DiagramUtils.createCollapseCommand(editor, model, collapsed);
		// Edit parts are looked up by model in the viewer's registry; an element with no graphical
		// part still gets its collapse command but adds no connections.
		Object ep = viewer.getEditPartRegistry().get(model);
		if (ep instanceof GraphicalEditPart) {
			possibleModifiedParts.addAll(((GraphicalEditPart) ep).getSourceConnections());
			possibleModifiedParts.addAll(((GraphicalEditPart) ep).getTargetConnections());
		}
		return result;
	}

	private boolean shouldAnimate() {
		return true;
	}

}
