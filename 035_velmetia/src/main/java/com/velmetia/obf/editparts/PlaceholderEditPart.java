package com.velmetia.obf.editparts;

import com.velmetia.obf.decorations.NamedLabelFigure;
import com.velmetia.obf.policies.DirectEditPolicyBase;
import com.velmetia.obf.policies.TargetLocator;
import com.velmetia.obf.util.DirectEditFeature;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * Direct edit of the name through a plain named label, with every target mapped to the name.
 */
@Deprecated
public class PlaceholderEditPart
        extends AbstractGraphicalEditPart
        implements TargetLocator {

    @Override
    protected IFigure createFigure() {
        return new NamedLabelFigure(this);
    }

    @Override
    protected void createEditPolicies() {
        // Allow the user to directly edit the name of the node
        installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new DirectEditPolicyBase());
    }

    public DirectEditFeature getTargetAt(Point pt) {
        return DirectEditFeature.NAME;
    }

    public DirectEditFeature getTargetForFigure(IFigure fig) {
        return DirectEditFeature.NAME;
    }

    /**
     * Every feature, NONE included, maps to the whole label figure.
     */
    public IFigure getFigureFor(DirectEditFeature feature) {
        return getFigure();
    }

}
