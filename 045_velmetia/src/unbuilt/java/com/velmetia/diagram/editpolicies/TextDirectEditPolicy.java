/*
 * Direct-edit manager for text labels. When the edited feature is the type, it uses an
 * ElementPropertyViewer instead of a plain text editor. For default-value edits it takes the
 * starting text from the model; other features use the base cell editor and the label text.
 */
package com.velmetia.diagram.editpolicies;

import com.velmetia.classifier.editparts.AttributeEditPart;
import com.velmetia.classifier.editparts.ParameterEditPart;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.gef.DirectEditManagerBase;
import com.velmetia.i18n.Messages;
import com.velmetia.logging.ErrorLogger;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.CompartmentModel;
import com.velmetia.obf.assist.ElementPropertyViewer;

import org.eclipse.draw2d.Label;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

public class TextDirectEditPolicy extends DirectEditManagerBase {

	public TextDirectEditPolicy(GraphicalEditPart host, Class<? extends TextCellEditor> editorType, CellEditorLocator locator) {
		super(host, (Class) editorType, locator);
	}
	
	@Override
	protected CellEditor createCellEditorOn(Composite composite) {
		// The viewer receives this manager as well as the edit part.
		if (getDirectEditFeature() == ElementPart.TYPE) {
			return new ElementPropertyViewer(composite, getEditPart(), this);
		}
	    return super.createCellEditorOn(composite);
	}

	@Override
	protected String getInitialEditText(Label label) {
		String text = null;
		if (getDirectEditFeature() == ElementPart.DEFAULT_VALUE) {
			// For default values the text comes from the model's name. It is read through
			// Classifier2 for attributes and through CompartmentModel for parameters, and either
			// cast throws on any other model type.
			if (getEditPart() instanceof AttributeEditPart) {
				text = ((Classifier2)getEditPart().getModel()).getName();
			} else if (getEditPart() instanceof ParameterEditPart){ 
				text = ((CompartmentModel)getEditPart().getModel()).getName();
			} else {
				// An unexpected part type is logged with its class name, and the label text is
				// used instead.
				ErrorLogger.getInstance().log(Messages.TextDirectEditManager_2, new RuntimeException(),
						new Object[] { getEditPart().getClass().getName() });
				text = super.getInitialEditText(label);
			}
		} else {
			text = super.getInitialEditText(label);
		}
		return text;
	}

}
