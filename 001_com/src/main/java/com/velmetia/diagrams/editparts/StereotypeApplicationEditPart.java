/*
 * Shows one stereotype application (a NamedAttribute) as a name label inside a NameLabelFigure
 * built for this part. Deleting it unapplies the stereotype with an UnapplyStereotypeCommand. A
 * drag on it moves the part only while it is the primary selection; otherwise the drag goes to the
 * parent.
 */
package com.velmetia.diagrams.editparts;

import com.velmetia.diagrams.NamedAttribute;
import com.velmetia.commands.delete.UnapplyStereotypeCommand;
import com.velmetia.diagrams.editpolicies.ComponentDeletionEditPolicy;
import com.velmetia.obf.figures.NameLabelFigure;
import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.gmf.runtime.gef.ui.internal.tools.DelegatingDragEditPartsTracker;

public class StereotypeApplicationEditPart extends AbstractModelElementEditPart {
	@Override
	protected IFigure createContentFigure() {
		return new NameLabelFigure(this);
	}

	protected NamedAttribute getStereotypeApplication() {
		return (NamedAttribute)getModel();
	}

	@Override
	public DragTracker getDragTracker(Request request) {
		// When this part is not the primary selection, the drag is handed to the parent, so
		// dragging it acts on its owner.
		if (getSelected() == EditPart.SELECTED_PRIMARY) {
			return new DragEditPartsTracker(this);
		} else {
			return new DelegatingDragEditPartsTracker(this, getParent());
		}
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy("ComponentEditPolicy", new ComponentDeletionEditPolicy());
	}

	@Override
	public Command createDeleteCommand(GroupRequest deleteRequest) {
		// With no model element there is no delete command, so deletion is refused here.
		if (getModelElement()==null) {
			return null;
		}
		return new UnapplyStereotypeCommand(DiagramUtils.getEditorOf(this), getStereotypeApplication(), "stereotypeApplication");
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();

		getNameLabel().setText(getStereotypeApplication().getName());
	}

	private NameLabelFigure getStereotypeFigure() {
		// Relies on createContentFigure having returned a NameLabelFigure.
		return (NameLabelFigure)getContentFigure();
	}

	@Override
	public Label getNameLabel() {
		return getStereotypeFigure().getNameLabel();
	}
}
