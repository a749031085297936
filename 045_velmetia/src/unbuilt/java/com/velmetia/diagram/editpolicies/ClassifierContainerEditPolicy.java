/*
 * Container policy for a classifier that turns GEF orphan and add requests into UML model edits.
 * An orphan request looks at the first selected part only. It removes that part's operation,
 * attribute or nested classifier from the matching list of the owning classifier. An add request
 * first checks the moved parts against two class lists that the host can supply as adapters. It
 * then puts one AddMemberCommand per part, each under the host's classifier, into a single
 * CompoundCommand. Creation requests get no command.
 */
package com.velmetia.diagram.editpolicies;

import com.velmetia.obf.adapters.EditPartClassGroupOne;
import com.velmetia.obf.adapters.EditPartClassGroupTwo;
import com.velmetia.classifier.editparts.AttributeEditPart;
import com.velmetia.classifier.editparts.ClassifierEditPart;
import com.velmetia.classifier.editparts.ClassifierEditPart3;
import com.velmetia.obf.classifieradapters.NestedClassifiers;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.commands.AddMemberCommand;
import com.velmetia.obf.commands.OrphanChildCommand;
import com.velmetia.editor.DiagramEditor;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.ContainerEditPolicy;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Property;

public class ClassifierContainerEditPolicy extends ContainerEditPolicy {

	protected Command getOrphanChildrenCommand(GroupRequest request) {
		OrphanChildCommand cmd = null;
		// Only the first edit part is examined, so any further parts in the request get no orphan
		// command.
		EditPart child = (EditPart) request.getEditParts().get(0);
		DiagramEditor editingDomain = DiagramUtils.getEditorOf(getHost());

		// The branch chosen decides which model list the element is removed from: operations,
		// attributes or nested classifiers.
		if (child instanceof ClassifierEditPart3) {
			Operation op = (Operation) DiagramUtils.getModelElementOf(child);
			Element owner = op.getOwner();
			// If the owner is not a Classifier, cmd stays null and the request gets no command.
			if (owner instanceof Classifier) {
				cmd = new OrphanChildCommand(editingDomain,((Classifier)owner).getOperations(), op);
	        }
		} else if (child instanceof AttributeEditPart) {
			Property op = (Property) DiagramUtils.getModelElementOf(child);
			Element owner = op.getOwner();
			if (owner instanceof Classifier) {
				cmd = new OrphanChildCommand(editingDomain,((Classifier)owner).getAttributes(), op);
	        }
		} else if (child instanceof ClassifierEditPart) {
			Classifier classifier = (Classifier) DiagramUtils.getModelElementOf(child);
			Element owner = classifier.getOwner();
			if (owner instanceof Classifier) {
				// A nested classifier is removed from the list NestedClassifiers gives for its
				// owner's owned classifiers.
				cmd = new OrphanChildCommand(editingDomain, NestedClassifiers.getNestedClassifiers2((Classifier)owner), classifier);
	        }
		}
         
		return cmd;
	}

	@Override
	protected Command getAddCommand(GroupRequest request) {
        if ((request.getEditParts() == null) || (request.getEditParts().size() <= 0)) {
            return null;
        }
		
        // reject the request if any moved part's class is listed by the first adapter
        Object editPolicy = getHost().getAdapter(EditPartClassGroupOne.class);
        // If the host supplies no such adapter, the instanceof test fails and this filter is
        // skipped.
        if (editPolicy instanceof EditPartClassGroupOne) {
			List<Class<? extends EditPart>> list = ((EditPartClassGroupOne) editPolicy).getClasses();
        	for (EditPart editpart : (List<EditPart>)request.getEditParts()) {
				if (list.contains(editpart.getClass())) {
					return null;
				}
			}
        }
        // reject the request if any moved part's class is not listed by the second adapter
	    editPolicy = getHost().getAdapter(EditPartClassGroupTwo.class);
        // Without this adapter every part passes; with it, a single unlisted class rejects the
        // whole request. Both lists are matched against the exact runtime class, so a subclass of
        // a listed class does not match.
        if (editPolicy instanceof EditPartClassGroupTwo) {
			List<Class<? extends EditPart>> list = ((EditPartClassGroupTwo) editPolicy).getClasses();
        	for (EditPart editpart : (List<EditPart>)request.getEditParts()) {
				if (!list.contains(editpart.getClass())) {
					return null;
				}
			}
        }

        // The host's model element must be a Classifier; it becomes the owner passed to every
        // AddMemberCommand.
        Classifier classifier = (Classifier)DiagramUtils.getModelElementOf(getHost());
		DiagramEditor editingDomain = DiagramUtils.getEditorOf(getHost());
		
        CompoundCommand cmd = new CompoundCommand();
		for (EditPart editpart : (List<EditPart>)request.getEditParts()) {
        	EObject element = (EObject)DiagramUtils.getModelElementOf(editpart);
        	AddMemberCommand command = new AddMemberCommand(editingDomain, classifier, element);
        	cmd.add(command);
        }
        // An empty compound becomes null, so the request gets no command instead of a command that
        // does nothing.
        if (cmd.isEmpty()) {
        	cmd = null;
        }
        
 		return cmd;
	}

	@Override
	protected Command getCreateCommand(CreateRequest request) {
		// Creation requests get no command from this policy.
		return null;
	}

}
