/*
 * Turns a request to create an attributeIcon element on an association end into a
 * CreateQualifierCommand. The end that receives the qualifier is chosen through the end's
 * association pair. Every other creation request goes to DiagramLayoutEditPolicy.
 */
package com.velmetia.diagrams.editpolicies;

import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.modelcommands.CreateQualifierCommand;
import com.velmetia.obf.editparts.AssociationEndEditPart;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.uml.diagrams.classifier.AssociationEnd;
import com.velmetia.uml.diagrams.classifier.AssociationEndPair;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;

/**
 * 
 * @see {@link CreateQualifierCommand}
 */
public class ElementCreateEditPolicy extends DiagramLayoutEditPolicy {

	@Override
	protected Command getCreateCommand(CreateRequest request) {
		Command cmd = null;
		Object objectType = request.getNewObjectType();

		// Only the attributeIcon palette type creates a qualifier here. The host must then be an
		// AssociationEndEditPart.
		if (objectType != null && objectType == ElementTypeIcons.attributeIcon) {
			DiagramEditor domain = DiagramUtils.getEditorOf(getHost());
			// The host is cast to AssociationEndEditPart, so an attributeIcon request on any other
			// host fails with a ClassCastException.
			AssociationEnd qualifierTarget = ((AssociationEndEditPart) getHost()).getAssociationEnd();
			AssociationEndPair assoc;
			// With an association reference, the qualifier goes on that pair's target end. Without
			// one, it goes on the source end of the end's owned pair.
			assoc = qualifierTarget.getAssociationRef();
			if (assoc != null) {
				qualifierTarget = assoc.getTargetEnd();
			} else {
				assoc = qualifierTarget.getOwnedEnd();
				qualifierTarget = assoc.getSourceEnd();
			}

			cmd = new CreateQualifierCommand(domain, qualifierTarget);

		} else {
			cmd = super.getCreateCommand(request);
		}
		return cmd;
	}

}
