/*
 * Clears the styling of the given diagram shapes and, recursively, of every DiagramObject nested
 * in their contents. Parameters turns the input into an array once; a null list is logged and
 * replaced by an empty array. doExecute walks that array, and resetAppearance handles one shape
 * and then its children depth-first. Each style value is set to null. Visibility is set back to
 * true, except for properties that belong to an association.
 */
package com.velmetia.commands;


import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.util.Color;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.umllab.operation.UmlCommand;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.uml2.uml.Property;

/**
 * Command to reset diagram element appearance properties.
 */
public class ResetAppearance extends UmlCommand<ResetAppearance.Parameters>
{

    public static final class Factory extends UmlCommand.UmlCommandFactory<ResetAppearance, ResetAppearance.Parameters>
    {

        @Override
        public ResetAppearance create(ResetAppearance.Parameters parameters)
        {
            return new ResetAppearance(parameters);
        }

    }

    public static final class Parameters extends UmlCommand.UmlCommandArguments
    {

        private final com.velmetia.diagrams.DiagramObject[] shapes;

        public Parameters(com.velmetia.diagrams.DiagramObject... shapes)
        {
            // The varargs array is kept as passed, and a call with no arguments yields an empty
            // array.
            this.shapes = shapes;
        }

        public Parameters(List<com.velmetia.diagrams.DiagramObject> shapes)
        {
            if (shapes != null)
            {
                // The list is copied into a right-sized array, so later changes to the list do not
                // affect the operation.
                this.shapes = shapes.toArray(new com.velmetia.diagrams.DiagramObject[shapes.size()]);
            }
            else
            {
                // A null list is logged with a fresh IllegalArgumentException but nothing is
                // thrown. The operation then resets no shapes.
                UmlLabLogger.getInstance()
                    .log(EditorMessages.ResetAppearanceOperation_0,
                    new IllegalArgumentException(),
                    new Object[0]);
                this.shapes = new com.velmetia.diagrams.DiagramObject[0];
            }
        }

    }

    public ResetAppearance(ResetAppearance.Parameters parameters)
    {
        super(EditorMessages.ResetAppearanceOperation_1, parameters);
    }

    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
    {
        for (com.velmetia.diagrams.DiagramObject shape : this.getData().shapes)
        {
            this.resetAppearance(shape);
        }

        return org.eclipse.core.runtime.Status.OK_STATUS;
    }

    private void resetAppearance(com.velmetia.diagrams.DiagramObject shape)
    {
        VisualStyle style = shape.getStyle();
        if (style != null)
        {
            style.setFillColor((Color)null);
            style.setGradientToColor((Color)null);
            style.setBold((Boolean)null);
            style.setLineColor((Color)null);
            style.setFontFace(null);
            style.setFontSize((Integer)null);
            style.setItalic((Boolean)null);
            style.setFontColor((Color)null);
            style.setLineStyle(null);
            style.setLineWidth((Double)null);

            boolean visible = true;
            // A Property that belongs to an association gets visible set to false, so the setter
            // is skipped and its visibility stays as it was. Any other shape, including one with
            // no model element, is made visible.
            if (shape.getModelElement() instanceof Property)
            {
                visible = ((Property)shape.getModelElement()).getAssociation() == null;
            }

            if (visible)
            {
                style.setVisible(visible);
            }
        }

        // Children are visited even when the shape has no style, so nested shapes are still reset.
        // Contents that are not DiagramObjects are skipped.
        for (Object child : shape.eContents())
        {
            if (child instanceof com.velmetia.diagrams.DiagramObject)
            {
                this.resetAppearance((com.velmetia.diagrams.DiagramObject)child);
            }
        }
    }
}
