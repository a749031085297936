/*
 * Shows one template parameter as a label and lets the user rename it in place or delete it. The
 * label text is the parameter's name followed by its constraint names. The diagram model is a
 * Constraint: its getParameter supplies the name and its getConstraints supplies the listed names.
 * The UML TemplateParameter is reached separately through DiagramUtils, both for renaming and for
 * deletion. Every feature query resolves to the one name label.
 */
package com.velmetia.classifier.editparts;

import com.velmetia.classdiagram.decoration.DefaultNamedLabelFigure;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.delete.DeleteCommand;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.obf.policies.ComponentEditPolicy;
import com.velmetia.obf.policies.DirectEditPolicyBase;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.Parameter2;
import com.velmetia.uml.diagrams.classifier.Constraint;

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

/**
 * Diagram element representing a template parameter.
 */
public class TemplateParameterEditPart extends AbstractNodeEditPart {

    @Override
    protected void createEditPolicies() {
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new ComponentEditPolicy());
        installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new DirectEditPolicyBase() {

            protected Command createEditCommand(final String text, Request request) {
                // Stays unexecutable unless the host's model is a Constraint.
                Command command = UnexecutableCommand.INSTANCE;

                if (getHost().getModel() instanceof Constraint) {
                    command = new Command(Messages.TemplateParameterEditPart_0) {

                        /**
                         * Sets new name.
                         */
                        @Override
                        public void execute() {
                            // The rename is applied to the UML element behind the host, not to the
                            // diagram model. If the parametered element is not a Classifier, the
                            // command runs but changes nothing.
                            TemplateParameter templateParam = (TemplateParameter) DiagramUtils.getModelElementOf(getHost());
                            ParameterableElement parElem = templateParam.getParameteredElement();
                            if (parElem instanceof Classifier) {
                                ((Classifier) parElem).setName(text);
                            }
                        }
                    };
                }
                return command;
            }

        });
    }

    protected IFigure createContentFigure() {
        // The model must be a Constraint, or this cast fails. With no parameter the label starts
        // empty, and refreshVisuals leaves it that way.
        Parameter2 model = ((Constraint) getModel()).getParameter();
        if (model != null) {
           return new DefaultNamedLabelFigure(this, model.getName());
        }
        return new DefaultNamedLabelFigure(this, "");
    }

    public Command createDeleteCommand(GroupRequest request) {
        TemplateParameter templateParam = (TemplateParameter) DiagramUtils.getModelElementOf(this);
        // Returns null when no TemplateParameter is found for this part.
        return templateParam == null ? null : new DeleteCommand(DiagramUtils.getEditorOf(this), templateParam,
                Messages.TemplateParameterEditPart_1);
    }

    public ElementPart locateAt(Point location) {
        return ElementPart.NAME;
    }

    @Override
    public ElementPart getFeature(IFigure feature) {
        return ElementPart.NAME;
    }

    @Override
    public IFigure getFeatureFigure(ElementPart feature) {
        // Any feature except NONE resolves to the name label.
        return feature != ElementPart.NONE ? this.getNameLabel() : null;
    }

    public Label getNameLabel() {
        // Relies on createContentFigure having produced a DefaultNamedLabelFigure.
        return ((DefaultNamedLabelFigure) this.getContentFigure()).getLabel();

    }

    @Override
    protected void refreshVisuals() {
        super.refreshVisuals();

        Constraint dataSource = (Constraint) getModel();

        DefaultNamedLabelFigure figure = (DefaultNamedLabelFigure) this.getContentFigure();

        // With no parameter, the label keeps whatever text it already has.
        if (dataSource.getParameter() != null) {

            StringBuffer templateParam = new StringBuffer();
            templateParam.append(dataSource.getParameter().getName());

            // For example, parameter T with constraints A and B gives "T : A, B". With no
            // constraints the text is just "T".
            if (!dataSource.getConstraints().isEmpty()) {
                templateParam.append(" : "); //$NON-NLS-1$

                boolean firstConstraint = true;
                for (Iterator<Parameter2> iter = dataSource.getConstraints().iterator(); iter
                        .hasNext();) {
                    Parameter2 constr = iter.next();

                    // The flag puts a separator before every name except the first.
                    if (!firstConstraint) {
                        templateParam.append(", "); //$NON-NLS-1$
                    } else {
                        firstConstraint = false;
                    }

                    templateParam.append(constr.getName());
                }
            }
            figure.getLabel().setText(templateParam.toString());
        }
    }

}
