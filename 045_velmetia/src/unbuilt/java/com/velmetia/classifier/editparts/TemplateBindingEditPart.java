/*
 * Draws a template binding as a dashed BindingConnectionFigure and builds the command that deletes
 * the underlying TemplateBinding. Its child edit parts are the binding's parameter substitutions.
 * The decoration style it creates supplies a shared dash pattern and a fixed line style for every
 * binding.
 */
package com.velmetia.classifier.editparts;

import com.velmetia.diagrams.ConnectionModel;
import com.velmetia.obf.commands.TemplateBindingDeleteCommand;
import com.velmetia.classdiagram.figure.BindingConnectionFigure;
import com.velmetia.obf.parts.ConnectionEditPart3;
import com.velmetia.obf.util.ConnectionDecorationStyle;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.TemplateBinding2;
import com.velmetia.uml.diagrams.classifier.TemplateParameterSubstitution;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.TemplateBinding;

public class TemplateBindingEditPart extends ConnectionEditPart3 {

    /**
     * Alternates 7-unit dashes and 7-unit gaps. The single array is handed to every connection, so
     * changing its contents changes all of them.
     */
    private static final float[] dashPattern = new float[] {
            7.0f, 7.0f
    };

    protected PolylineConnection createConnectionFigure() {
        return new BindingConnectionFigure();
    }

    @Override
    protected List<TemplateParameterSubstitution> getModelChildren() {
        List<TemplateParameterSubstitution> children = new ArrayList<TemplateParameterSubstitution>();
        // Copies the substitutions into a new list on each call, giving one child per
        // substitution, in the model's order.
        children.addAll(((TemplateBinding2) getModel()).getSubstitutions());
        return children;
    }

    public Command createDeleteCommand(GroupRequest request) {
        TemplateBinding binding = (TemplateBinding) getModelElement();
        // Returns null when no TemplateBinding is found for this part.
        return binding == null ? null : new TemplateBindingDeleteCommand(DiagramUtils.getEditorOf(this), binding);
    }

    protected ConnectionDecorationStyle createDecorationStyle() {
        return new ConnectionDecorationStyle() {

            @Override
            protected float[] getDashPattern(AbstractConnectionEditPart editpart, PolylineConnection connection,
                    @SuppressWarnings("rawtypes") ConnectionModel model) {
                return dashPattern;
            }

            protected int getLineStyle(@SuppressWarnings("rawtypes") ConnectionModel model) {
                // Ignores the model, so every binding gets the same line style.
                return 6;
            }
        };
    }

}
