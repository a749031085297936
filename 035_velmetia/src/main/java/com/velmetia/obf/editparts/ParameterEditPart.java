package com.velmetia.obf.editparts;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.uml.diagrams.classifier.Parameter2;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.uml2.uml.ParameterDirectionKind;

/**
 * Edit part for one parameter in the parameter list of an operation row: its direction (left out
 * for the default, in), name, type and default value, e.g. "out count : int = 0".
 */
public class ParameterEditPart extends AbstractNodeEditPart {

	private Label label;

	@Override
	protected IFigure createContentFigure() {
		label = new Label();
		return label;
	}

	@Override
	public Label getNameLabel() {
		return label;
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		Parameter2 parameter = (Parameter2) getModel();
		StringBuilder text = new StringBuilder();
		switch (parameter.getDirection()) {
		case ParameterDirectionKind.OUT:
			text.append(Messages.ParameterEditPart_1).append(' ');
			break;
		case ParameterDirectionKind.INOUT:
			text.append(Messages.ParameterEditPart_2).append(' ');
			break;
		case ParameterDirectionKind.RETURN:
			text.append(Messages.ParameterEditPart_3).append(' ');
			break;
		default:
			// in is the default direction and is not shown (Messages.ParameterEditPart_0)
		}
		text.append(parameter.getName() != null ? parameter.getName() : ""); //$NON-NLS-1$
		if (parameter.getType() != null && parameter.getType().getName() != null) {
			text.append(" : ").append(parameter.getType().getName()); //$NON-NLS-1$
		}
		if (parameter.getDefaultValue() != null && parameter.getDefaultValue().length() > 0) {
			text.append(" = ").append(parameter.getDefaultValue()); //$NON-NLS-1$
		}
		label.setText(text.toString());
	}
}
