package com.velmetia.commands;

import com.velmetia.diagrams.DiagramStyle;
import com.velmetia.diagrams.util.Color2;
import com.velmetia.obf.logging.Logger;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.obf.operations.Operation2;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.uml2.uml.Property;

/**
 * Command to reset diagram element appearance properties.
 */
public class ResetAppearance extends Operation2<ResetAppearance.Parameters>
{

    public static final class Factory extends Operation2.OperationFactory<ResetAppearance, ResetAppearance.Parameters>
    {

        @Override
        public ResetAppearance create(ResetAppearance.Parameters parameters)
        {
            return new ResetAppearance(parameters);
        }

    }

    public static final class Parameters extends Operation2.Command2
    {

        private final com.velmetia.diagrams.DiagramElement[] shapes;

        public Parameters(com.velmetia.diagrams.DiagramElement... shapes)
        {
            // The varargs array is stored as given.
            this.shapes = shapes;
        }

        public Parameters(List<com.velmetia.diagrams.DiagramElement> shapes)
        {
            // A null list is logged as an error and replaced by an empty array, so executing later
            // does nothing instead of failing.
            if (shapes != null)
            {
                this.shapes = shapes.toArray(new com.velmetia.diagrams.DiagramElement[shapes.size()]);
            }
            else
            {
                Logger.getDefault()
                    .error(EditorMessages.ResetAppearanceOperation_0,
                    new IllegalArgumentException(),
                    new Object[0]);
                this.shapes = new com.velmetia.diagrams.DiagramElement[0];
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
        // An empty shapes array makes this a no-op that returns OK.
        for (com.velmetia.diagrams.DiagramElement shape : this.getParameters().shapes)
        {
            this.resetAppearance(shape);
        }

        return org.eclipse.core.runtime.Status.OK_STATUS;
    }

    private void resetAppearance(com.velmetia.diagrams.DiagramElement shape)
    {
        DiagramStyle style = shape.getStyle();
        if (style != null)
        {
            // Every explicit style value is set to null, clearing it on this shape.
            style.setForeground((Color2)null);
            style.setBackground((Color2)null);
            style.setBold((Boolean)null);
            style.setLineColor((Color2)null);
            style.setFontName(null);
            style.setFontSize((Integer)null);
            style.setItalic((Boolean)null);
            style.setFontColor((Color2)null);
            style.setIconPath(null);
            style.setLineWidth((Double)null);

            // Visibility is only ever switched on here: a Property with an association keeps its
            // current visibility, and nothing is hidden.
            boolean visible = true;
            if (shape.getModelElement() instanceof Property)
            {
                visible = ((Property)shape.getModelElement()).getAssociation() == null;
            }

            if (visible)
            {
                style.setVisible(visible);
            }
        }

        // Contained DiagramElements are reset recursively, so the whole subtree is reset even when
        // this shape has no style.
        for (Object child : shape.eContents())
        {
            if (child instanceof com.velmetia.diagrams.DiagramElement)
            {
                this.resetAppearance((com.velmetia.diagrams.DiagramElement)child);
            }
        }
    }
}
