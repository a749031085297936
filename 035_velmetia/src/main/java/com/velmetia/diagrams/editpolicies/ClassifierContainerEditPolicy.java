/*
 * Lets classifier parts give up and accept attributes, operations and nested classifiers when they
 * are dragged between classifiers. The orphan path looks only at the first dragged part and builds
 * an OrphanChildCommand over the matching member list of that element's owning classifier. The add
 * path first screens every dragged part against class lists the host may adapt to. It then queues
 * one AddMemberCommand per part into the host's classifier.
 */
package com.velmetia.diagrams.editpolicies;

import com.velmetia.obf.adapters.EditPartClassArray;
import com.velmetia.obf.adapters.EditPartClassList;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.editparts.AttributeEditPart;
import com.velmetia.obf.editparts.ClassifierEditPart;
import com.velmetia.obf.editparts.OperationEditPart;
import com.velmetia.obf.umlcommands.AddMemberCommand;
import com.velmetia.obf.umlcommands.OrphanChildCommand;
import com.velmetia.obf.umlutil.GeneralizationUtil;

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

/**
 * Container policy for Classifiers. <br>
 * <p>
 * This allows to move/add attributes and operations between classifiers by
 * dragging them to another Classifier
 * 
 */
public class ClassifierContainerEditPolicy extends ContainerEditPolicy {

	/**
	 * Intended only for moving along other children
	 */
	@Override
	protected Command getOrphanChildrenCommand(GroupRequest request) {
		// Stays null when the first part is of another kind or its owner is not a Classifier, so
		// no orphan command is offered.
		Command cmd = null;
		// Only the first part of the request is examined; the remaining parts get no command of
		// their own here.
		EditPart child = (EditPart) request.getEditParts().get(0);
		DiagramEditor domain = DiagramUtils.getEditorOf(getHost());
		if (child instanceof OperationEditPart) {
			Operation o = (Operation) DiagramUtils.getModelElementOf(child);
			Element context = o.getOwner();
			// An operation whose owner is not a Classifier is left without a command.
			if (context instanceof Classifier) {
				cmd = new OrphanChildCommand(domain,
						((Classifier) context).getOperations(), o);
			}
		}
		else if (child instanceof AttributeEditPart) {
			Property att = (Property) DiagramUtils.getModelElementOf(child);
			Element context = att.getOwner();
			if (context instanceof Classifier) {
				cmd = new OrphanChildCommand(domain,
						((Classifier) context).getAttributes(), att);
			}
		}
		else if (child instanceof ClassifierEditPart) {
			Classifier model = (Classifier) DiagramUtils.getModelElementOf(child);
			Element namespace = model.getOwner();
			if (namespace instanceof Classifier) {
				cmd = new OrphanChildCommand(domain,
						GeneralizationUtil.getNestedClassifiers((Classifier) namespace), model);
			}
		}
		return cmd;
	}

	/**
	 * adds the given children to this UmlClass
	 */
	@Override
	protected Command getAddCommand(GroupRequest request) {
		// A null or empty part list yields no command.
		if (request.getEditParts() == null
				|| request.getEditParts().size() <= 0)
			return null;
		// refuse if any part is of an excluded class
		Object o = getHost().getAdapter(EditPartClassList.class);
		// The exclusion check runs only when the host adapts to an EditPartClassList; otherwise it
		// is skipped.
		if (o instanceof EditPartClassList) {
			List list = ((EditPartClassList) o).asList();
			for (Object ptClass : request.getEditParts()) {
				// Matches the exact runtime class, so a subclass of a listed class is not
				// excluded.
				if (list.contains(ptClass.getClass()))
					return null;
			}
		}
		// refuse if any part is not of an accepted class
		o = getHost().getAdapter(EditPartClassArray.class);
		// When the host adapts to an EditPartClassArray, every part must be of a listed class. If
		// only AttributeEditPart is listed, dragging an attribute together with an operation
		// returns null.
		if (o instanceof EditPartClassArray) {
			List list = ((EditPartClassArray) o).asList();
			for (Object ptClass : request.getEditParts()) {
				if (!list.contains(ptClass.getClass()))
					return null;
			}
		}
		// The host's model element is the destination for every member added below.
		Classifier dest = (Classifier) DiagramUtils.getModelElementOf(getHost());
		DiagramEditor domain = DiagramUtils.getEditorOf(getHost());
		CompoundCommand result = new CompoundCommand();
		AddMemberCommand addCmd = null;
		// Each part gets its own AddMemberCommand against the same destination, in the request's
		// order.
		for (Object editPart : request.getEditParts()) {
			EObject source = (EObject) DiagramUtils.getModelElementOf((EditPart) editPart);
			addCmd = new AddMemberCommand(domain, dest, source);
			result.add(addCmd);
		}
		return result.isEmpty() ? null : result;
	}

	/**
	 * Creating new children through this policy is refused.
	 */
	protected Command getCreateCommand(CreateRequest request) {
		return null;
	}
}
