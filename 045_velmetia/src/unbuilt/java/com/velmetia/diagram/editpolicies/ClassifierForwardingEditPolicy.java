/*
 * Container policy that hands association and generalization creation, and add requests, up to the
 * host's parent edit part. An add request is passed on only when every moved part's model is a
 * Classifier2 or a ClassifierModel3. Otherwise it gets an unexecutable command, so the drop is
 * refused rather than left unanswered.
 */
package com.velmetia.diagram.editpolicies;

import com.velmetia.palette.ElementTypes;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.ClassifierModel3;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.editpolicies.ContainerEditPolicy;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.GroupRequest;

public class ClassifierForwardingEditPolicy extends ContainerEditPolicy {
	
	@Override
	protected Command getCreateCommand(CreateRequest request) {
		Object type = request.getNewObjectType();
		if (type == ElementTypes.ASSOCIATION || type == ElementTypes.GENERALIZATION) {
			// The parent decides the actual command; other element types get null here.
			return getHost().getParent().getCommand(request);
		}
		return null;
	}

	@Override
	protected Command getAddCommand(GroupRequest request) {
		Command cmd = (allModelsAccepted(request.getEditParts()) ? getHost().getParent().getCommand(request) :UnexecutableCommand.INSTANCE);
		return cmd;
	}
    
	
	/**
	 * Returns true for an empty list. It accepts models that are Classifier2 or
	 * ClassifierModel3.
	 */
	private boolean allModelsAccepted(Collection<? extends EditPart> list ) {
		boolean rc = true;
		Iterator<? extends EditPart> iter = list.iterator();
		while (iter.hasNext()) {
			Object moved = iter.next();
			// The first model of any other type ends the scan with false.
			if (!(((EditPart) moved).getModel() instanceof Classifier2) && !(((EditPart) moved).getModel() instanceof ClassifierModel3)) {
				rc = false;
				break;
			}
		}
		
		return rc;
	}

}
