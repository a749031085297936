/*
 * Builds reconnect commands for generalization connections. When an end is dropped onto a part,
 * that part's model is taken as the new classifier for that end, and a
 * ReconnectGeneralizationCommand is built for it. Any other connection model gives an unexecutable
 * command.
 */
package com.velmetia.diagrams.editpolicies;

import com.velmetia.obf.bendpoint.ConnectionEnd;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.reconnect.ReconnectGeneralizationCommand;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.ReconnectRequest;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Generalization;

public class ClassifierGeneralizationReconnectPolicy extends ConnectionReconnectEditPolicy {

	@Override
	protected Command getReconnectSourceCommand( ReconnectRequest request ) {
		// The connection part's model decides whether a reconnect is offered.
		Element uml = (Element) DiagramUtils.getModelElementOf( request.getConnectionEditPart() );
		// The part the source end is dropped on supplies the new source classifier.
		Classifier source = (Classifier) DiagramUtils.getModelElementOf( request.getTarget() );
		// Defaults to an unexecutable command rather than null, so a non-generalization connection
		// is shown as refused.
		Command result = UnexecutableCommand.INSTANCE;
		if( uml instanceof Generalization ) {
			result = new ReconnectGeneralizationCommand( DiagramUtils.getEditorOf( getHost() ), ConnectionEnd.SOURCE, source, (Generalization) uml );
		}
		return result;
	}

	@Override
	protected Command getReconnectTargetCommand( ReconnectRequest request ) {
		Element uml = (Element) DiagramUtils.getModelElementOf( request.getConnectionEditPart() );
		// The part the target end is dropped on supplies the new target classifier.
		Classifier target = (Classifier) DiagramUtils.getModelElementOf( request.getTarget() );
		Command result = UnexecutableCommand.INSTANCE;
		if( uml instanceof Generalization ) {
			result = new ReconnectGeneralizationCommand( DiagramUtils.getEditorOf( getHost() ), ConnectionEnd.TARGET, target, (Generalization) uml );
		}
		return result;
	}
}
