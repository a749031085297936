/*
 * Shows a template signature as a CompartmentFigure with one child per template parameter of the
 * model's ParameterableElement. GEF creates the children from getModelChildren and calls
 * addChildVisual and removeChildVisual to place their figures. A layout policy handles changes
 * inside the compartment, and the delete command removes the underlying UML element through the
 * editor.
 */
package com.velmetia.classifier.editparts;

import com.velmetia.diagram.editpolicies.ClassContainerLayoutEditPolicy;
import com.velmetia.classdiagram.figure.CompartmentFigure;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.delete.DeleteCommand;
import com.velmetia.obf.parts.ChildrenProvider;
import com.velmetia.obf.policies.ComponentEditPolicy;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.Constraint;
import com.velmetia.uml.diagrams.classifier.ParameterableElement;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.Element;

/**
 * Diagram element representing a template signature.
 */
public class TemplateSignatureEditPart extends AbstractGraphicalEditPart implements
		ChildrenProvider {
	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new ComponentEditPolicy());
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new ClassContainerLayoutEditPolicy());
	}

	@Override
	protected IFigure createFigure() {
		return new CompartmentFigure();
	}

	@Override
	protected void addChildVisual(EditPart childEditPart, int index) {
		// Only TemplateParameterEditPart children contribute a figure. The index that GEF supplies
		// is passed through unchanged as the figure's position.
		if (childEditPart instanceof TemplateParameterEditPart) {
			TemplateParameterEditPart child = (TemplateParameterEditPart) childEditPart;
			((CompartmentFigure) getFigure()).add(child.getFigure(), index);
		}
	}

	@Override
	protected void removeChildVisual(EditPart childEditPart) {
		// Mirrors addChildVisual and removes only the kind of figure that it adds.
		if (childEditPart instanceof TemplateParameterEditPart) {
			TemplateParameterEditPart child = (TemplateParameterEditPart) childEditPart;
			((CompartmentFigure) getFigure()).remove(child.getFigure());
		}
	}

	@Override
	protected List<Constraint> getModelChildren() {
		List<Constraint> children = new ArrayList<Constraint>();
		// Returns a fresh list on each call, holding one Constraint per template parameter in the
		// model's order.
		children.addAll(((ParameterableElement) getModel()).getTemplateParameters());
		return children;
	}

	public Command createDeleteCommand(GroupRequest request) {
		return new DeleteCommand(DiagramUtils.getEditorOf(this), (Element) DiagramUtils.getModelElementOf(this),
				Messages.TemplateSignatureEditPart_0);
	}
}
