/*
 * Chooses the cell editor and its starting text from the feature being edited. Type edits get a
 * NamedElementViewer, and every other feature gets the base class's editor. For default-value
 * edits on attribute or parameter parts, the starting text comes from the model's default value
 * rather than from the figure's label.
 */
package com.velmetia.diagrams.editpolicies;

import com.velmetia.obf.viewers.NamedElementViewer;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.obf.editparts.AttributeEditPart;
import com.velmetia.obf.editparts.ParameterEditPart;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.uml.diagrams.classifier.Property2;
import com.velmetia.uml.diagrams.classifier.Parameter2;

import org.eclipse.draw2d.Label;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Direct edit manager for {@link Parameter}s and {@link Property2}s
 * 
 */
public class DefaultValueDirectEditManager extends TextDirectEditManager {

    /**
     * Arguments are passed to the base manager unchanged.
     */
    public DefaultValueDirectEditManager(final GraphicalEditPart source, final Class<? extends TextCellEditor> editorType, final CellEditorLocator locator) {
        super(source, editorType, locator);
    }

    @Override
    protected CellEditor createCellEditorOn(final Composite composite) {
        // Only the TYPE feature swaps in the viewer; NAME, DEFAULT_VALUE and any other feature use
        // the text editor.
        if (getDirectEditFeature() == ElementPart.TYPE) {
            return new NamedElementViewer(composite, getEditPart(), this);
        }

        return super.createCellEditorOn(composite);
    }

    @Override
    protected String getLabelText(final Label label) {
        String ret = null;
        // For default values the label text is ignored and the stored model value is shown
        // instead.
        if (getDirectEditFeature() == ElementPart.DEFAULT_VALUE) {
            if (getEditPart() instanceof AttributeEditPart) {
                Property2 model = (Property2) getEditPart().getModel();
                ret = model.getDefaultValue();
            } else if (getEditPart() instanceof ParameterEditPart) {
                Parameter2 model = (Parameter2) getEditPart().getModel();
                ret = model.getDefaultValue();
            } else {
                // Any other part kind is logged with a new exception, which carries a stack trace,
                // and then falls back to the label text.
                UmlLabLogger.getInstance().log(Messages.TextDirectEditManager_2, new RuntimeException(),
                        getEditPart().getClass().getName());
                ret = super.getLabelText(label);
            }
        } else {
            ret = super.getLabelText(label);
        }
        return ret;
    }
}
