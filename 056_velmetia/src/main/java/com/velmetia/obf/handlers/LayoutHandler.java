/*
 * Command handler that starts a diagram layout for the active graphical editor. execute turns the
 * optional "partial" and "edgesOnly" parameters into a RoutingOptions object and asks
 * collectSelectedParts for the selected edit parts and their connections. It then passes both to
 * LayoutJob.runLayout, which schedules the work in the background. When nothing is collected, the
 * targets are null; when the active editor is not a GraphicalEditor, nothing happens.
 */
package com.velmetia.obf.handlers;

import com.velmetia.diagrams.LayoutExcludedElement;
import com.velmetia.diagrams.layout.ConnectionOwner;
import com.velmetia.obf.layoutjob.LayoutJob;
import com.velmetia.diagrams.connection.RoutingOptions;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.ui.parts.GraphicalEditor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class LayoutHandler extends AbstractHandler {
	private GraphicalEditor editor;

	@SuppressWarnings({ "deprecation", "unchecked" })
	public final Object execute(ExecutionEvent event) {
		IEditorPart part = HandlerUtil.getActiveEditor(event);
		// A missing parameter means false, and Boolean.parseBoolean gives true only for "true" in
		// any letter case, so a value of "yes" also gives false.
		final boolean partial = event.getParameter("partial") != null ? Boolean
				.parseBoolean(event.getParameter("partial")) : false;

		final boolean edgesOnly = event.getParameter("edgesOnly") != null ? Boolean
				.parseBoolean(event.getParameter("edgesOnly")) : false;

		if (part != null && part instanceof GraphicalEditor) {
			editor = (GraphicalEditor) part;

			RoutingOptions routingOptions = new RoutingOptions();

			// partial locks the source side and edgesOnly locks the target side of the routing
			// options.
			routingOptions.setSourceLocked(partial);
			routingOptions.setTargetLocked(edgesOnly);
			routingOptions.setTargets(collectSelectedParts(edgesOnly, event));

			LayoutJob.runLayout(editor, routingOptions);

		}

		return null;
	}

	@SuppressWarnings("unchecked")
	private Collection<GraphicalEditPart> collectSelectedParts(
			boolean edgesOnly, ExecutionEvent event) {
		IStructuredSelection iSel = (IStructuredSelection) HandlerUtil
				.getCurrentSelection(event);

		if (iSel != null) {
			// The LinkedHashSet keeps selection order and drops duplicates: selecting two nodes
			// joined by one connection adds that connection once, through the first node's source
			// list and the second node's target list.
			Collection<GraphicalEditPart> targets = new LinkedHashSet<GraphicalEditPart>();

			// In edges-only mode a selected node adds only its connections, never itself; parts
			// whose model is a LayoutExcludedElement add nothing in either mode.
			if (edgesOnly) {

				for (Object object : iSel) {
					if (object instanceof ConnectionEditPart) {
						targets.add((ConnectionEditPart) object);
					}
					// Connection owner incl related
					else if (object instanceof GraphicalEditPart
							&& !(((GraphicalEditPart) object).getModel() instanceof LayoutExcludedElement)) {
						GraphicalEditPart part = (GraphicalEditPart) object;

						// A ConnectionOwner supplies its own connection set in place of the source
						// connections; target connections are added in both cases.
						if (object instanceof ConnectionOwner) {
							targets.addAll(((ConnectionOwner) part)
									.getConnections());
						} else {
							targets.addAll(part.getSourceConnections());
						}

						targets.addAll(part.getTargetConnections());
					}
				}
			} else {
				for (Object object : iSel) {
					if (object instanceof GraphicalEditPart
							&& !(((GraphicalEditPart) object).getModel() instanceof LayoutExcludedElement)) {
						GraphicalEditPart part = (GraphicalEditPart) object;
						targets.add(part);
						if (object instanceof ConnectionOwner) {
							targets.addAll(((ConnectionOwner) part)
									.getConnections());
						} else {
							targets.addAll(part.getSourceConnections());
						}
						targets.addAll(part.getTargetConnections());

					}
				}
			}

			// An empty set becomes null, the same result as a missing selection.
			return targets.isEmpty() ? null : targets;
		}

		return null;
	}
}
