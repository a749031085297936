/*
 * Shows one applied stereotype as an EditPartFigure whose label carries the stereotype's name.
 * Dragging a stereotype that is not the primary selection is passed on to the parent part.
 * Deleting it goes through the single ComponentDeletionEditPolicy installed here, and
 * createDeleteCommand supplies an UnapplyStereotypeCommand.
 */
package com.velmetia.comments;

import com.velmetia.diagrams.NamedAttribute;
import com.velmetia.obf.delete.UnapplyStereotypeCommand;
import com.velmetia.diagrams.editpolicies.ComponentDeletionEditPolicy;
import com.velmetia.obf.figures.EditPartFigure;
import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.gmf.runtime.gef.ui.internal.tools.DelegatingDragEditPartsTracker;

public class StereotypeApplicationEditPart extends AbstractDiagramItemEditPart {

   

    @Override
    protected IFigure createFigure() {
        return new EditPartFigure(this);
    }

    protected NamedAttribute getStereotypeModel() {
        return (NamedAttribute) getModel();
    }

    public DragTracker getDragTracker(Request request) {
        DragTracker tracker = null;
        // Only the primary selection is dragged on its own; otherwise the tracker hands the drag
        // to the parent part.
        if(getSelected() == SELECTED_PRIMARY) { 
        	  tracker = new DragEditPartsTracker(this);
		} else {
            DragEditPartsTracker t = new DelegatingDragEditPartsTracker(this, getParent()); 
            tracker = t;
        }
        return tracker;
    }
    
    @Override
    protected void createEditPolicies() {        
        // The superclass policies are not installed, so deletion is the only role this part sets
        // up.
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new ComponentDeletionEditPolicy());
    }

    @Override
    public Command createDeleteCommand(GroupRequest req) {
        // With no EObject behind the part, no delete command is offered.
        if(getEObject() == null)
            return null;
        
        return new UnapplyStereotypeCommand(DiagramUtils
                .getEditorOf(this), getStereotypeModel(),
                "stereotypeApplication");
    }
    
    @Override
    protected void refreshVisuals() {
        super.refreshVisuals();
        
        // The label text is set after the superclass refresh, from the stereotype model's name.
        getNameLabel().setText(getStereotypeModel().getName());
    }

    private EditPartFigure getStereotypeFigure() {
        // Relies on the main figure being the EditPartFigure built in createFigure.
        return (EditPartFigure) getMainFigure();
    }

    @Override
    public Label getNameLabel() {
        return getStereotypeFigure().getLabel();
    }
}
