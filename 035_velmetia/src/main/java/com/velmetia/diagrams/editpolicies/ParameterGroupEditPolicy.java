/*
 * Container policy for the parameters of an operation. It refuses creation. It orphans a dragged
 * parameter from its operation's owned parameters and adds a dragged parameter to the host's
 * operation. Parts that are not parameters fall back to ClassifierGroupEditPolicy's add.
 */
package com.velmetia.diagrams.editpolicies;

import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.editparts.ParameterEditPart;
import com.velmetia.obf.umlcommands.AddParameterCommand;
import com.velmetia.obf.umlcommands.OrphanChildCommand;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;

public class ParameterGroupEditPolicy extends ClassifierGroupEditPolicy {

	@Override
	public Command getCreateCommand( CreateRequest request ) {
		// Overrides the base's forwarding of attribute and operation creation to the parent, so no
		// creation is offered here.
		return null;
	}

	protected Command getOrphanChildrenCommand( GroupRequest request ) {
		OrphanChildCommand cmd = null;
		// Only the first dragged part is examined.
		EditPart child = (EditPart) request.getEditParts().get( 0 );
		if( child instanceof ParameterEditPart ) {
			Parameter at = (Parameter) DiagramUtils.getModelElementOf( child );
			Operation parent = at.getOperation();

			// Removes the parameter from the owned parameter list of its own operation, not from
			// the host's.
			cmd = new OrphanChildCommand( DiagramUtils.getEditorOf( getHost() ), parent.getOwnedParameters(), at );
		}
		return cmd;
	}

	@Override
	protected Command getAddCommand( GroupRequest request ) {

		if( request.getEditParts() == null || request.getEditParts().size() <= 0 )
			return null;

		Operation op = (Operation) DiagramUtils.getModelElementOf( getHost() );
		// The first part decides: if it is a parameter, only that one parameter is added even when
		// several parts are dragged.
		EditPart child = (EditPart) request.getEditParts().get( 0 );
		if( child instanceof ParameterEditPart ) {
			Parameter gen = (Parameter) DiagramUtils.getModelElementOf( child );
			return new AddParameterCommand( DiagramUtils.getEditorOf( getHost() ), op, gen );
		} else {
			// The base forwards to the parent only when every part models a Property2 or
			// Operation2; otherwise it is unexecutable.
			return super.getAddCommand( request );
		}
	}
}
