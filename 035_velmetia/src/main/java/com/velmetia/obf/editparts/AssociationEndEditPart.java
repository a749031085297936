package com.velmetia.obf.editparts;

import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagrams.editparts.AbstractModelElementEditPart;
import com.velmetia.diagrams.editpolicies.ElementCreateEditPolicy;
import com.velmetia.diagrams.editpolicies.TextDirectEditPolicy;
import com.velmetia.obf.figures.NameLabelFigure;
import com.velmetia.uml.diagrams.classifier.AssociationEnd;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.EditPolicy;

/**
 * Edit part for one end of an association, which the association edit part places beside the end
 * of its line: the role name and, after it, the multiplicity. Direct edit of the name sets the role
 * name, of the multiplicity the bounds. The factory gives it to the ends of the class diagram's
 * associations and to the plain association ends of the diagram model alike.
 */
public class AssociationEndEditPart extends AbstractModelElementEditPart {

	private Label cardinalityLabel;

	public AssociationEnd getAssociationEnd() {
		return (AssociationEnd) getModel();
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		// direct edit of the role name and the multiplicity; an attribute created on the end is a qualifier
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new TextDirectEditPolicy());
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new ElementCreateEditPolicy());
	}

	@Override
	protected IFigure createContentFigure() {
		NameLabelFigure figure = new NameLabelFigure(this);
		cardinalityLabel = new Label();
		figure.add(cardinalityLabel);
		return figure;
	}

	@Override
	public Label getNameLabel() {
		return ((NameLabelFigure) getContentFigure()).getNameLabel();
	}

	@Override
	protected void attachModel() {
		super.attachModel();
		// the multiplicity that the mapping sets is drawn as it changes
		getModelAdapter().attachTo(((com.velmetia.diagrams.AssociationEnd) getModel()).getCardinality());
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		com.velmetia.diagrams.AssociationEnd end = (com.velmetia.diagrams.AssociationEnd) getModel();
		getNameLabel().setText(end.getName() != null ? end.getName() : ""); //$NON-NLS-1$
		String cardinality = end.getCardinality() != null ? end.getCardinality().getLabel() : null;
		// a single end (1) shows no multiplicity
		cardinalityLabel.setText(cardinality != null && !"1".equals(cardinality) ? " " + cardinality : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public IFigure findFigure(ElementPart part) {
		if (part == ElementPart.NAME) {
			return getNameLabel();
		} else if (part == ElementPart.CARDINALITY) {
			return cardinalityLabel;
		}
		return null;
	}

	@Override
	public ElementPart findModel(IFigure figure) {
		if (figure == getNameLabel()) {
			return ElementPart.NAME;
		} else if (figure == cardinalityLabel) {
			return ElementPart.CARDINALITY;
		}
		return ElementPart.NONE;
	}
}
