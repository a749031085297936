package com.velmetia.obf.editparts;

import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagrams.editparts.AbstractModelElementEditPart;
import com.velmetia.obf.figures.NameLabelFigure;
import com.velmetia.uml.diagrams.classifier.Property2;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;

/**
 * Edit part for one qualifier row in the qualifier box of an association end: the qualifier's
 * name and type, e.g. "id : String".
 */
public class AttributeOwnerEditPart extends AbstractModelElementEditPart {

	private Label typeLabel;

	@Override
	protected IFigure createContentFigure() {
		NameLabelFigure figure = new NameLabelFigure(this);
		typeLabel = new Label();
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
		Property2 qualifier = (Property2) getModel();
		getNameLabel().setText(qualifier.getName() != null ? qualifier.getName() : ""); //$NON-NLS-1$
		typeLabel.setText(qualifier.getType() != null && qualifier.getType().getName() != null
				? " : " + qualifier.getType().getName() : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public IFigure findFigure(ElementPart part) {
		if (part == ElementPart.NAME) {
			return getNameLabel();
		} else if (part == ElementPart.TYPE) {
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
