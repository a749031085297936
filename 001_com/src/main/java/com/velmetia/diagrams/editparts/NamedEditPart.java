package com.velmetia.diagrams.editparts;

import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.TextLabel;
import com.velmetia.obf.figures.NameLabelFigure;
import com.velmetia.diagrams.editpolicies.NameDirectEditPolicy;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.ElementPart;

import java.util.Collection;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.uml2.uml.Element;

/**
 * Editpart based on a TextLabel. Direct editing and comment requests are delegated to the
 * parent edit part.
 */
public class NamedEditPart extends AbstractModelElementEditPart {

	@Override
	public Label getNameLabel() {
		return getNameLabelFigure().getNameLabel();
	}

	protected NameLabelFigure getNameLabelFigure() {
		return (NameLabelFigure) getContentFigure();
	}

	// drag tracker that always moves the label
	public DragTracker getDragTracker(Request req) {
		// isMove always returning true makes every drag of the label a move request.
		return new DragEditPartsTracker(this) {
			@Override
			protected boolean isMove() {
				// allowed to move the name label element
				return true;
			}
		};
	}

	@Override
	public IFigure findFigure(ElementPart elementPart) {
		// Only the NAME part maps to a figure; every other part yields null.
		if (elementPart == ElementPart.NAME) {
			return getNameLabel();
		}
		return null;
	}

	@Override
	public ElementPart findModelAt(Point point) {
		// A null point gives null. A point that is not on the label gives ElementPart.NONE.
		if (point == null) {
			return null;
		}
		IFigure figureAtPoint = getContentFigure().findFigureAt(point);
		return findModel(figureAtPoint);
	}

	@Override
	public ElementPart findModel(IFigure target) {
		if (target == getNameLabel()) {
			return ElementPart.NAME;
		}
		return ElementPart.NONE;
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new NameDirectEditPolicy() {
			@Override
			protected Command getDirectEditCommand(DirectEditRequest request) {
				// direct renaming of the label is renaming of the parent
				return NamedEditPart.this.getParent().getCommand(request);
			}
		});
	}

	// Comment requests are handled by the parent
	@Override
	public void performRequest(Request request) {
		Object type = request.getType();
		// Handle comments
		if (type == "toggleComment") { //$NON-NLS-1$
			// request the comment from parent
			getParent().performRequest(request);
		}
		else {
			super.performRequest(request);
		}
	}

	@Override
	public int getCommentCount() {
		// When the parent is Commentable, the label reports the parent's comments so both show the
		// same ones.
		if (getParent() instanceof Commentable) {
			return ((Commentable) getParent()).getCommentCount();
		}
		return super.getCommentCount();
	}

	@Override
	public Collection<TextElement> getComments() {
		if (getParent() instanceof Commentable) {
			return ((Commentable) getParent()).getComments();
		}
		return super.getComments();
	}

	@Override
	protected IFigure createContentFigure() {
		return new NameLabelFigure(this);
	}

	public TextLabel getNamedElement() {
		return (TextLabel) getModel();
	}

	/**
	 * Sync the label text.
	 * 
	 * @see org.eclipse.gef.editparts.AbstractEditPart#refreshVisuals()
	 */
	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();

		// get label value
		getNameLabel().setText(getNamedElement().getText());
	}

	@Override
	public Object getAdapter(Class key) {
		if (key == Element.class) {
			// The label adapts to the parent's model element, not to its own TextLabel model.
			return DiagramUtils.getModelElementOf(getParent());
		}
		return super.getAdapter(key);
	}
}
