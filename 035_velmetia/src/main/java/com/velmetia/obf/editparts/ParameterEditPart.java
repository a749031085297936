package com.velmetia.obf.editparts;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagrams.editparts.AbstractModelElementEditPart;
import com.velmetia.obf.figures.NameLabelFigure;
import com.velmetia.uml.diagrams.classifier.Parameter2;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.uml2.uml.ParameterDirectionKind;

/**
 * Edit part for one parameter in the parameter list of an operation row: its direction (left out
 * for the default, in), name, type and default value, e.g. "out count : int = 0". The name has a
 * label of its own, so that direct edit of the name starts from the name alone.
 */
public class ParameterEditPart extends AbstractModelElementEditPart {

	private Label directionLabel;

	private Label typeLabel;

	@Override
	protected IFigure createContentFigure() {
		NameLabelFigure figure = new NameLabelFigure(this);
		directionLabel = new Label();
		typeLabel = new Label();
		figure.add(directionLabel, 0);
		figure.add(typeLabel);
		return figure;
	}

	@Override
	public Label getNameLabel() {
		return ((NameLabelFigure) getContentFigure()).getNameLabel();
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		Parameter2 parameter = (Parameter2) getModel();
		String direction;
		switch (parameter.getDirection()) {
		case ParameterDirectionKind.OUT:
			direction = Messages.ParameterEditPart_1;
			break;
		case ParameterDirectionKind.INOUT:
			direction = Messages.ParameterEditPart_2;
			break;
		case ParameterDirectionKind.RETURN:
			direction = Messages.ParameterEditPart_3;
			break;
		default:
			// in (Messages.ParameterEditPart_0) is the default direction and is not shown
			direction = null;
		}
		directionLabel.setText(direction != null ? direction + " " : ""); //$NON-NLS-1$ //$NON-NLS-2$
		getNameLabel().setText(parameter.getName() != null ? parameter.getName() : ""); //$NON-NLS-1$
		StringBuilder type = new StringBuilder();
		if (parameter.getType() != null && parameter.getType().getName() != null) {
			type.append(" : ").append(parameter.getType().getName()); //$NON-NLS-1$
		}
		if (parameter.getDefaultValue() != null && parameter.getDefaultValue().length() > 0) {
			type.append(" = ").append(parameter.getDefaultValue()); //$NON-NLS-1$
		}
		typeLabel.setText(type.toString());
	}

	@Override
	public IFigure findFigure(ElementPart part) {
		if (part == ElementPart.NAME) {
			return getNameLabel();
		} else if (part == ElementPart.TYPE || part == ElementPart.DEFAULT_VALUE) {
			return typeLabel;
		}
		return null;
	}

	@Override
	public ElementPart findModel(IFigure figure) {
		if (figure == getNameLabel()) {
			return ElementPart.NAME;
		} else if (figure == typeLabel) {
			return ElementPart.TYPE;
		}
		return ElementPart.NONE;
	}
}
