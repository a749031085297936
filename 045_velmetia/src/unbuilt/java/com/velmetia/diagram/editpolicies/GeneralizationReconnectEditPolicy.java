/*
 * Reconnect policy for generalization edges. Dragging either end onto another node produces a
 * ReconnectGeneralizationCommand that carries the new classifier and which end moved. Connections
 * whose model is not a Generalization get an unexecutable command.
 */
package com.velmetia.diagram.editpolicies;

import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.bendpoint.ConnectionEnd;
import com.velmetia.obf.reconnect.ReconnectGeneralizationCommand;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.ReconnectRequest;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Generalization;

public class GeneralizationReconnectEditPolicy extends UmlConnectionEditPolicy {

	@Override
	protected Command getReconnectSourceCommand(ReconnectRequest request) {
		Element element  = (Element)DiagramUtils.getModelElementOf(request.getConnectionEditPart());
		// The cast runs before the Generalization check, so a target whose model is not a
		// Classifier throws here.
		Classifier general  = (Classifier)DiagramUtils.getModelElementOf(request.getTarget());
		// The command stays unexecutable unless the edge is a Generalization, so the reconnect is
		// refused rather than ignored.
		Command command = UnexecutableCommand.INSTANCE;
		if (element instanceof Generalization) {
			// The new source end's classifier is passed with ConnectionEnd.SOURCE.
			command = new ReconnectGeneralizationCommand(DiagramUtils.getEditorOf(getHost()),  ConnectionEnd.SOURCE, general, (Generalization)element);
		}
		return command;
	}

	@Override
	protected Command getReconnectTargetCommand(ReconnectRequest request) {
		// This mirrors the source case; only the end constant differs.
		Element element  = (Element)DiagramUtils.getModelElementOf(request.getConnectionEditPart());
		Classifier target  = (Classifier)DiagramUtils.getModelElementOf(request.getTarget());
		Command command = UnexecutableCommand.INSTANCE;
		if (element instanceof Generalization) {
			// The new target end's classifier is passed with ConnectionEnd.TARGET.
			command = new ReconnectGeneralizationCommand(DiagramUtils.getEditorOf(getHost()),  ConnectionEnd.TARGET, target, (Generalization)element);
		}
		return command;
	}

}
