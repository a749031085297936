/*
 * Figure base tied to a graphical edit part that can show or hide one lazily created action-label
 * compartment. Indicator text and tooltip are both set on that compartment, which is created if
 * needed even while it is hidden.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.gef.GraphicalEditPart;

public abstract class OwnedFigure extends Figure implements FigureTextControl {

    private final GraphicalEditPart owner;
    private ActionLabelFigure compartment;

    public OwnedFigure(final GraphicalEditPart owner) {
        this.owner = owner;
    }

    public GraphicalEditPart getOwner() {
        return owner;
    }
    
    public ActionLabelFigure getCompartment() {
        if (compartment == null)
            compartment = new ActionLabelFigure(owner);
        return compartment;
    }

    @Override
    public void setIndicatorText(final String text) {
        getCompartment().getLabel().setText(text);
    }

    @Override
    public void setActive(final boolean active) {
        // The containment checks make both directions idempotent: repeated calls never add the
        // compartment twice and never remove a compartment that is not a child.
        final ActionLabelFigure activeCompartment = getCompartment();
        if (active) {
            if (!getChildren().contains(activeCompartment))
                add(activeCompartment);
        } else {
            if (getChildren().contains(activeCompartment))
                remove(activeCompartment);
        }
    }

    @Override
    public void setToolTipText(String text) {
        final org.eclipse.draw2d.Label label = new org.eclipse.draw2d.Label(text);
        // Pads the tooltip text by 5 pixels on the left and right.
        label.setBorder(new MarginBorder(new Insets(0, 5, 0, 5)));
        getCompartment().setToolTip(label);
    }
}
