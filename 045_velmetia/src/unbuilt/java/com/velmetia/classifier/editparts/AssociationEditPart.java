/*
 * Edit part whose model is a ClassifierHolder. It reports whether the holder's attribute view or
 * operation view contains any elements, and it builds the delete command for the underlying
 * Association.
 */
package com.velmetia.classifier.editparts;

import com.velmetia.obf.commands.ExtensionDeleteCommand;
import com.velmetia.obf.parts.ModelEditPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.ClassifierHolder;
import com.velmetia.uml.diagrams.classifier.ClassifierView;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.Association;

public class AssociationEditPart extends ModelEditPart {

	public ClassifierHolder getClassifierModel() {
		return (ClassifierHolder) getModel();
	}

	public boolean hasAttributes() {
		ClassifierView classifierView = getClassifierModel().getAttributesView();
		return hasElements(classifierView);
	}

	public boolean hasOperations() {
		ClassifierView classifierView = getClassifierModel().getOperationsView();
		return hasElements(classifierView);
	}

	/**
	 * Returns false when the view is null, when its contents are null, or when the contents hold
	 * no elements.
	 */
	private boolean hasElements(ClassifierView classifierView) {
		boolean hasElements = false;
		if (classifierView != null) {
			hasElements = classifierView.getContents() != null && !classifierView.getContents().getElements().isEmpty();
		}
		return hasElements;
	}

	public Command createDeleteCommand(GroupRequest request) {
		Association association = (Association) getModelElement();
		// A missing model element yields null instead of a command. Otherwise the deletion runs
		// through the editor that contains this part.
		return association == null ? null : new ExtensionDeleteCommand(DiagramUtils.getEditorOf(this), association);
	}

}
