/*
 * For qualifier creation requests on a multiplicity part, builds a command that adds the qualifier
 * to a classifier view chosen through the multiplicity's holders; every other request goes to the
 * base create policy.
 */
package com.velmetia.diagram.editpolicies;

import com.velmetia.classifier.editparts.MultiplicityEditPart;
import com.velmetia.obf.creation.CreateQualifierCommand;
import com.velmetia.obf.types.ElementTypes;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.ClassifierHolder;
import com.velmetia.uml.diagrams.classifier.ClassifierView;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;

public class CreatePolicy extends com.velmetia.obf.basepolicies.CreateEditPolicyBase {

	@Override
	protected Command getCreateCommand(CreateRequest request) {
		Object type = request.getNewObjectType();
		if (type != null && type == ElementTypes.QUALIFIER) {
			
			DiagramEditor editingDomain = DiagramUtils.getEditorOf(getHost());
			
			// The cast requires the host to be a MultiplicityEditPart.
			ClassifierView view = ((MultiplicityEditPart) getHost()).getMultiplicityModel();
			// The flag records which holder was found, and the same side is used to pick the view
			// below.
			boolean source = true;
			ClassifierHolder holder = view.getLeftHolder();
			//get right holder if left is null
			if (holder == null) {
				source = false;
				holder = view.getRightHolder();
			}
			
			// With a left holder, its left view is used; with only a right holder, its right view
			// is used.
			ClassifierView holderView = source ? holder.getLeftView() : holder.getRightView();
			return new CreateQualifierCommand(editingDomain, holderView);
				
		} else {
			return super.getCreateCommand(request);
		}
		
	}

}
