package com.velmetia.obf.editparts;


import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.classdiagram.figures.BorderedFigure;
import com.velmetia.commands.delete.DeleteUmlElementCommand;
import com.velmetia.diagrams.editpolicies.DiagramLayoutEditPolicy;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagrams.editparts.DeletionAware;
import com.velmetia.diagrams.editpolicies.ComponentDeletionEditPolicy;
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

public class TemplateSignatureEditPart
    extends AbstractGraphicalEditPart
    implements DeletionAware {

    /**
     * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createEditPolicies()
     */
    @Override
    protected void createEditPolicies() {
        // Allow removal of the template signature feature
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new ComponentDeletionEditPolicy());

        // Layout the children
        installEditPolicy(EditPolicy.LAYOUT_ROLE, new DiagramLayoutEditPolicy());
    }

    /**
     * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createFigure()
     */
    @Override
    protected IFigure createFigure() {
        // Use a bordered figure to render this edit part
        return new BorderedFigure();
    }

    /**
     * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#addChildVisual(org.eclipse.gef.EditPart,
     * int)
     * @param childEditPart the child edit part
     * @param index the position of the child
     */
    @Override
    protected void addChildVisual(EditPart childEditPart, int index) {
        // Add the parameter to the figure
        if (childEditPart instanceof TemplateParameterEditPart) {
            // Only template parameters are given a figure; the index keeps figure order the same
            // as model order. Other child kinds get no visual.
            TemplateParameterEditPart editPart = (TemplateParameterEditPart) childEditPart;
            ((BorderedFigure) getFigure()).add(
                    editPart.getFigure(), index);
        }
    }

    /**
     * @see org.eclipse.gef.editparts.AbstractEditPart#removeChildVisual(org.eclipse.gef.EditPart)
     * @param childEditPart the child edit part
     */
    @Override
    protected void removeChildVisual(EditPart childEditPart) {
        if (childEditPart instanceof TemplateParameterEditPart) {
            // Mirrors addChildVisual: only template parameter figures were added, so only they are
            // removed.
            TemplateParameterEditPart editPart = (TemplateParameterEditPart) childEditPart;
            ((BorderedFigure) getFigure()).remove(
                    editPart.getFigure());
        }
    }

    /**
     * @see org.eclipse.gef.editparts.AbstractEditPart#getModelChildren()
     * @return List of children
     */
    @Override
    protected List<Constraint> getModelChildren() {
        List<Constraint> result = new ArrayList<>();
        // Parameters are copied into a new list; the model's own list is never handed out.
        result.addAll(((ParameterableElement) getModel()).getParameters());
        return result;
    }

    /**
     * @param request the delete request
     * @return Command
     */
    public Command createDeleteCommand(GroupRequest request) {
        // Unlike the other parts, no null check is made here: a command is always returned with
        // whatever element is found.
        return new DeleteUmlElementCommand(DiagramUtils.getEditorOf(this),
                (Element) DiagramUtils.getModelElementOf(this), Messages.TemplateSignatureEditPart_0);
    }

}
