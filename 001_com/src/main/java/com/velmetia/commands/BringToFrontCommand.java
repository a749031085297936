/*
 * Moves the models of the given node edit parts to the end of the node list of the diagram graph
 * that the main edit part holds. Nothing changes when the parameters, the edit part or the node
 * array are missing.
 */
package com.velmetia.commands;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.editparts.AbstractDiagramEditPart;
import com.velmetia.diagrams.editparts.ShadowedEditPart;
import com.velmetia.umllab.operation.UmlCommand;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;

public class BringToFrontCommand extends
		UmlCommand<BringToFrontCommand.BringToFrontParameters> {

	public static final class BringToFrontFactory
			extends
			UmlCommandFactory<BringToFrontCommand, BringToFrontParameters> {

		@Override
		public BringToFrontCommand create(BringToFrontParameters params) {
			return new BringToFrontCommand(params);
		}
	}

	public static class BringToFrontParameters extends UmlCommandArguments {
		
		public final AbstractDiagramEditPart editPart;
		public final ShadowedEditPart[] nodeEditParts;

		public BringToFrontParameters(AbstractDiagramEditPart editPart, 
								ShadowedEditPart... nodeEditparts) {
			this.editPart = editPart;
			this.nodeEditParts = nodeEditparts;
		}
	}

	public BringToFrontCommand(BringToFrontParameters params) {
		super("Bring to front", params); //$NON-NLS-1$
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		BringToFrontParameters parameters = getData();
		if (parameters != null && parameters.editPart != null
				&& parameters.nodeEditParts != null) {
			DiagramGraph diagram = (DiagramGraph) parameters.editPart
					.getModel();
			EList<DiagramNode> nodes = diagram.getNodes();
			// count is read once; move keeps the list size, so count - 1 stays the last index.
			int count = nodes.size();
			// Each move shifts later nodes down, so the nodes end in argument order: [A,B,C,D]
			// with parts for B then A becomes [A,C,D,B], then [C,D,B,A].
			for (ShadowedEditPart ep : parameters.nodeEditParts) {
				int index = nodes.indexOf(ep.getModel());
				// Models that aren't in this diagram's node list are ignored.
				if (index != -1) {
					nodes.move(count - 1, index);
				}
			}
		}
		return Status.OK_STATUS;
	}

}
