/*
 * An edit part that shows a named label figure and allows only direct editing of the name. Every
 * hit test and feature lookup answers with the name part or with the whole figure.
 */
package com.velmetia.obf.editparts;

import com.velmetia.obf.decorations.NamedLabelFigure;
import com.velmetia.diagrams.editpolicies.FigureModelMapper;
import com.velmetia.diagrams.editpolicies.NameDirectEditPolicy;
import com.velmetia.diagram.ui.ElementPart;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

@Deprecated
public class PlaceholderEditPart
        extends AbstractGraphicalEditPart
        implements FigureModelMapper {

    @Override
    protected IFigure createFigure() {
        return new NamedLabelFigure(this);
    }

    @Override
    protected void createEditPolicies() {
        // Allow the user to directly edit the name of the node
        installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new NameDirectEditPolicy());
    }

    /**
     * Returns NAME whatever the point, so a click anywhere on the figure maps to the name.
     */
    public ElementPart findModelAt(Point pt) {
        return ElementPart.NAME;
    }

    public ElementPart findModel(IFigure fig) {
        return ElementPart.NAME;
    }

    /**
     * Returns the whole figure for any feature, including features other than NAME.
     */
    public IFigure findFigure(ElementPart feature) {
        return getFigure();
    }

}
