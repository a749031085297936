/*
 * Shows one enumeration literal as a node whose content is an EnumerationLiteralFigure. The name
 * label is the sub-part this class maps to ElementPart.NAME. Each refreshChildren copies the
 * EnumerationLiteral's name into that label. NameDirectEditPolicy allows editing the name in
 * place, and deleting removes the UML element through DeleteUmlElementCommand.
 */
package com.velmetia.obf.editparts;


import com.velmetia.diagram.ui.DiagramUtils;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.gmf.runtime.gef.ui.internal.tools.DelegatingDragEditPartsTracker;
import org.eclipse.uml2.uml.Element;

import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.commands.delete.DeleteUmlElementCommand;
import com.velmetia.diagrams.classdiagram.figures.EnumerationLiteralFigure;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagrams.editpolicies.NameDirectEditPolicy;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.EnumerationLiteral;

public class NamedElementEditPart extends AbstractNodeEditPart {
	public Label getNameLabel() {
		return ((EnumerationLiteralFigure) getContentFigure())
				.getNameLabel();
	}

	protected IFigure createContentFigure() {
		return new EnumerationLiteralFigure(this);
	}

	public Command createDeleteCommand(GroupRequest request) {
		Element element = getUmlElement();
		if (element == null) {
			return null;
		}
		return new DeleteUmlElementCommand(DiagramUtils.getEditorOf(this),
				element, Messages.EnumerationLiteralEditPart_0);
	}

	public DragTracker getDragTracker(Request req) {
		// Selection value 2 is GEF's primary selection. Only a primarily selected literal gets its
		// own drag tracker; otherwise the tracker is built with the parent as well, so the drag is
		// delegated to the enclosing node.
		return getSelected() == 2 ? new DragEditPartsTracker(this)
				: new DelegatingDragEditPartsTracker(this, getParent());
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();

		installEditPolicy("DirectEditPolicy", new NameDirectEditPolicy());
	}

	public ElementPart findModelAt(Point p) {
		// Every point maps to the name, whatever p is.
		return ElementPart.NAME;
	}

	@Override
	public ElementPart findModel(IFigure figure) {
		// The name label is matched by identity. Any other figure is resolved by the superclass.
		if (((EnumerationLiteralFigure) getContentFigure())
				.getNameLabel() == figure) {
			return ElementPart.NAME;
		}
		return super.findModel(figure);
	}

	@Override
	public IFigure findFigure(ElementPart handle) {
		if (ElementPart.NAME == handle) {
			return ((EnumerationLiteralFigure) getContentFigure())
					.getNameLabel();
		}
		return super.findFigure(handle);
	}

	public Figure getNameFigure() {
		// The cast to Figure holds for the name, because findFigure returns a Label there.
		return (Figure) findFigure(ElementPart.NAME);
	}

	@Override
	protected void refreshChildren() {
		EnumerationLiteralFigure figure = (EnumerationLiteralFigure) getContentFigure();
		EnumerationLiteral enumerationLiteral = (EnumerationLiteral) getModel();
		// The label text is set before the superclass refresh on every call. The model must be an
		// EnumerationLiteral, or this cast throws.
		figure.getNameLabel().setText(
				enumerationLiteral.getName());

		super.refreshChildren();
	}
}
