package com.velmetia.diagrams.editpolicies;

import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.uml.diagrams.classifier.Property2;
import com.velmetia.uml.diagrams.classifier.Operation2;

import java.util.Collection;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.editpolicies.ContainerEditPolicy;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.GroupRequest;

/**
 * Base class for Classifier container policies. Defines generic
 * behaviour.<br>
 * 
 */
public class ClassifierGroupEditPolicy extends ContainerEditPolicy {

	@Override
	protected Command getCreateCommand(CreateRequest request) {
		Object newObjectType = request.getNewObjectType();
		// Attribute and operation creation is passed to the parent edit part. Every other type
		// gets no command.
		if (newObjectType == ElementTypeIcons.attributeIcon) {
			return getHost().getParent().getCommand(request);
		}
		if (newObjectType == ElementTypeIcons.operationIcon) {
			return getHost().getParent().getCommand(request);
		}
		return null;
	}
	
	/**
	 * disables #add(), only delegating to parent if selection consists only of
	 * Attributes or Operations
	 */
	@Override
	protected Command getAddCommand(GroupRequest request) {
		// A selection with any other model is refused with UnexecutableCommand rather than null,
		// so the whole add is blocked instead of left to other policies.
		return allAttributesOrOperations( request.getEditParts() )
				? getHost().getParent().getCommand(request)
				: UnexecutableCommand.INSTANCE;
	}

	/**
	 * 
	 * @param editParts
	 *            the collection to check
	 * 
	 * @return <code>true</code> if every item in the collection has an
	 *         attribute or operation model, otherwise <code>false</code>
	 */
	private boolean allAttributesOrOperations( Collection<EditPart> editParts )
	{
		// An empty collection yields true.
		for( EditPart part : editParts ) {
			if( !(part.getModel() instanceof Property2) && !(part.getModel() instanceof Operation2) ) {
				return false;
			}
		}
		return true;
	}

}
