/*
 * A connection edit part for a template binding. It draws the binding with a bind connection
 * figure, lists the binding's parameter substitutions as its children, and deletes it with a
 * template-binding delete command. Its style updater overrides only the dash pattern and the line
 * style, so all other styling comes from LineConnectionStyler.
 */
package com.velmetia.obf.editparts;


import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.classdiagram.figures.BindConnection;
import com.velmetia.obf.delete.DeleteTemplateBindingCommand;
import com.velmetia.diagrams.editparts.BaseConnectionEditPart;
import com.velmetia.diagram.ui.LineConnectionStyler;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.TemplateParameterSubstitution;
import com.velmetia.uml.diagrams.classifier.TemplateBinding2;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.TemplateBinding;

public class TemplateBindingEditPart
    extends BaseConnectionEditPart {

    /**
     * Seven units on and seven off. One array is shared by every instance and handed out on every
     * call, so changing its contents changes the dashes of every binding.
     */
    private static final float[] dashPattern = new float[] {7, 7};

    /**
     * @see com.velmetia.diagrams.editparts.BaseConnectionEditPart#createConnectionFigure()
     * @return PolylineConnection
     */
    protected PolylineConnection createConnectionFigure() {
        return new BindConnection();
    }

    /**
     * @see org.eclipse.gef.editparts.AbstractEditPart#getModelChildren()
     * @return list of children
     */
    @Override
    protected List<TemplateParameterSubstitution> getModelChildren() {
        // A new list is filled on each call, so callers never receive the model's own substitution
        // list.
        List<TemplateParameterSubstitution> result = new ArrayList<>();
        result.addAll(((TemplateBinding2) getModel())
                .getParameterSubstitutions());
        return result;
    }

    public Command createDeleteCommand(GroupRequest request) {
        // Get the template binding
        TemplateBinding binding = (TemplateBinding) getUmlElement();
        // With no UML element behind this edge, no delete command is built.
        if (binding == null) {
            return null;
        }

        // Create the command
        return new DeleteTemplateBindingCommand(DiagramUtils.getEditorOf(this), binding);
    }

    /**
     * @return the arrow decorator
     */
    @Override
    protected LineConnectionStyler createStyleUpdater() {
        return new LineConnectionStyler() {
            @Override
            protected float[] lineDashPattern(
                    GraphicalEditPart parent,
                    IFigure figure, VisualStyle context) {
                // Returns the same array whatever the parent, figure or context.
                return dashPattern;
            }

            // 6 is the custom line style, which makes the dash pattern take effect, whatever the context.
            @Override
            protected int resolveLineStyle(VisualStyle context) {
                return 6;
            }
        };
    }

}
