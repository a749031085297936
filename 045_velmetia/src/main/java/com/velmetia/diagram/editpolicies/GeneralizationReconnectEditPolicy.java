package com.velmetia.diagram.editpolicies;

import com.velmetia.common.ElementUtil;
import com.velmetia.connections.ReconnectRole;
import com.velmetia.reconnect.GeneralizationReconnectCommand;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.ReconnectRequest;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Generalization;

/**
 * Reconnects the ends of generalizations. Any other connection element gets an unexecutable
 * command.
 */
public class GeneralizationReconnectEditPolicy extends UmlConnectionEditPolicy {

	@Override
	protected Command getReconnectSourceCommand(ReconnectRequest request) {
		Element element  = (Element)ElementUtil.getElement(request.getConnectionEditPart());
		// The new end's element must be a Classifier, because it is cast before the Generalization
		// check below.
		Classifier general  = (Classifier)ElementUtil.getElement(request.getTarget());
		Command command = UnexecutableCommand.INSTANCE;
		if (element instanceof Generalization) {
			// The new source end's classifier is passed with ReconnectRole.SOURCE.
			command = new GeneralizationReconnectCommand(ElementUtil.getEditingDomain(getHost()),  ReconnectRole.SOURCE, general, (Generalization)element);
		}
		return command;
	}

	@Override
	protected Command getReconnectTargetCommand(ReconnectRequest request) {
		Element element  = (Element)ElementUtil.getElement(request.getConnectionEditPart());
		Classifier target  = (Classifier)ElementUtil.getElement(request.getTarget());
		Command command = UnexecutableCommand.INSTANCE;
		if (element instanceof Generalization) {
			// The new target end's classifier is passed with ReconnectRole.TARGET.
			command = new GeneralizationReconnectCommand(ElementUtil.getEditingDomain(getHost()),  ReconnectRole.TARGET, target, (Generalization)element);
		}
		return command;
	}

}
