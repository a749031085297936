/*
 * A node edit part for one template parameter, modelled as a Constraint. Its label shows the
 * specification name, then " : " and a comma-separated list of constraining classifier names. It
 * allows deletion through a component policy and renaming through direct edit; a rename changes
 * the parametered element only when that element is a Classifier2. Every hit test maps to the name
 * part, and the name label is the figure for every part except NONE.
 */
package com.velmetia.obf.editparts;


import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.commands.delete.DeleteUmlElementCommand;
import com.velmetia.obf.decorations.NamedLabelFigure;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.diagrams.editpolicies.ComponentDeletionEditPolicy;
import com.velmetia.diagrams.editpolicies.NameDirectEditPolicy;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.Constraint;
import com.velmetia.uml.diagrams.classifier.Type2;

import java.util.Iterator;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.ParameterableElement;
import org.eclipse.uml2.uml.TemplateParameter;

public class TemplateParameterEditPart
    extends AbstractNodeEditPart {

    /**
     * @see com.velmetia.obf.parts.AbstractNodeEditPart#createEditPolicies()
     */
    @Override
    protected void createEditPolicies() {
        // Allow removal of the template parameter feature
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new ComponentDeletionEditPolicy());

        // Allow the name to be edited directly
        installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new NameDirectEditPolicy() {
            @Override
            protected org.eclipse.gef.commands.Command createNameCommand(
                    final String pNewName, Request pReq) {

                // When the model is not a Constraint, this unexecutable command is what remains,
                // so a direct edit makes no change.
                Command result = UnexecutableCommand.INSTANCE;
                if (getHost().getModel() instanceof Constraint) {
                    // The new name is held in the final parameter and is read only when the
                    // command executes, not when it is created.
                    result = new Command(Messages.TemplateParameterEditPart_0) {
                        @Override
                        public void execute() {
                            // Only a Classifier2 parametered element is renamed; any other element
                            // leaves the model unchanged.
                            ParameterableElement element = ((TemplateParameter) DiagramUtils.getModelElementOf(getHost())).getParameteredElement();
                            if (element instanceof Classifier2) {
                                Classifier2 c = (Classifier2) element;
                                c.setName(pNewName);
                            }
                        }
                    };
                }

                return result;
            }
        });
    }

    /**
     * @return Figure
     */
    @Override
    protected IFigure createContentFigure() {
        // Get the classifier
        Type2 classifier = ((Constraint) getModel())
                .getSpecification();
        // This text is only the starting value. When a specification exists, refreshVisuals
        // replaces it with the name followed by the constraints.
        if (classifier != null) {
            return new NamedLabelFigure(this, classifier.getName());
        }

        // Default
        return new NamedLabelFigure(this, ""); //$NON-NLS-1$
    }

    public Command createDeleteCommand(GroupRequest arg0) {
        // Get the template parameter
        TemplateParameter element = (TemplateParameter) DiagramUtils.getModelElementOf(this);
        // If no template parameter is found, no delete command is made.
        if (element == null) {
            return null;
        }

        // Create the command
        return new DeleteUmlElementCommand(DiagramUtils.getEditorOf(this), element, Messages.TemplateParameterEditPart_1);
    }

    public ElementPart getTargetAt(Point pt) {
        return ElementPart.NAME;
    }

    public ElementPart getTargetForFigure(IFigure fig) {
        return ElementPart.NAME;
    }

    public IFigure getFigureFor(ElementPart feature) {
        // NONE yields null; every other part, TYPE included, gets the name label.
        return feature != ElementPart.NONE ? getNameLabel() : null;
    }

    public Label getNameLabel() {
        // This cast requires the content figure to be the NamedLabelFigure that
        // createContentFigure made.
        return ((NamedLabelFigure) getContentFigure()).getNameLabel();
    }

    @Override
    protected void refreshVisuals() {
        // The superclass refresh runs first, then the label text is rewritten. If the
        // specification is null, the label keeps whatever text it had.
        super.refreshVisuals();

        // Get the template parameter
        Constraint parameter = (Constraint) getModel();
        NamedLabelFigure lblFig = (NamedLabelFigure) getContentFigure();

        // Update the parameter
        if (parameter.getSpecification() != null) {
            // Build the name
            StringBuffer buf = new StringBuffer();
            // For a specification T constrained by A and B, the text becomes "T : A, B"; with no
            // constraining classifiers it is just "T".
            buf.append(parameter.getSpecification().getName());

            // Get the constraining classifiers
            if (!parameter.getConstrainingClassifiers().isEmpty()) {
                buf.append(" : "); //$NON-NLS-1$
                boolean first = true;
                for (Iterator<Type2> i = parameter.getConstrainingClassifiers()
                     .iterator(); i.hasNext();) {
                    Type2 classifier = i.next();
                    // The separator goes before every name except the first, so the text never
                    // ends with a comma.
                    if (!first) {
                        buf.append(", "); //$NON-NLS-1$
                    }
                    first = false;

                    // Append the classifier name
                    buf.append(classifier.getName());
                }
            }

            // Update the label
            lblFig.getNameLabel().setText(buf.toString());
        }
    }

}
