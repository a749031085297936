package com.velmetia.obf.commands;


import com.velmetia.diagrams.DiagramElement;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.editor.DiagramEditor;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.Connection;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;

/**
 * Base for the convert operations. After a classifier's diagram part is replaced, subclasses call
 * rerouteConnections so the connections attached to it are laid out again.
 */
public abstract class ConvertOperation<P extends UmlCommand.UmlCommandArguments> extends UmlCommand<P> {

	protected ConvertOperation(String label, P parameters) {
		super(label, parameters);
	}

	/**
	 * Reroutes the source and target connections of the given element in the graphical viewer of the editing
	 * domain. Does nothing if the editing domain has no graphical viewer.
	 * 
	 * @param editingDomain
	 *            the editing domain of the diagram containing <code>element</code>.
	 * @param element
	 *            the diagram element whose connections shall be rerouted.
	 * @param monitor
	 *            the progress monitor passed to the reroute operation.
	 * @param info
	 *            the adaptable of the calling operation.
	 * @throws OperationExecutor.OperationException
	 */
	protected void rerouteConnections(DiagramEditor editingDomain, DiagramElement element, IProgressMonitor monitor,
			IAdaptable info) throws OperationExecutor.OperationException {
		GraphicalViewer viewer = (GraphicalViewer) editingDomain.getAdapter(GraphicalViewer.class);
		if (viewer == null)
			return;
		// The edit part registry is keyed by model object, so element must be a diagram element
		// that this viewer shows.
		GraphicalEditPart editPart = (GraphicalEditPart) viewer.getEditPartRegistry().get(element);
		// Source and target connections go into one list so a single reroute command covers both
		// kinds.
		List<ConnectionEditPart> parts = new LinkedList<ConnectionEditPart>();
		for (Object part : editPart.getSourceConnections())
			parts.add((ConnectionEditPart) part);
		for (Object part : editPart.getTargetConnections())
			parts.add((ConnectionEditPart) part);
		// the viewer's connection router lays each connection out again
		for (ConnectionEditPart part : parts) {
			Connection connection = (Connection) ((GraphicalEditPart) part).getFigure();
			connection.getConnectionRouter().invalidate(connection);
			connection.revalidate();
		}
	}
}
