package com.velmetia.obf.editparts;

import org.eclipse.draw2d.Label;

public class UsageConnectionEditPart
        extends DependencyEditPart {

    /**
     * @see com.velmetia.obf.editparts.DependencyEditPart#createStereotypeLabel()
     */
    @Override
    protected Label createStereotypeLabel() {
        // The text is fixed as the UML stereotype «use» between guillemets, so
        // refreshStereotypeLabel leaves it alone.
        return new Label("\u00abuse\u00bb"); //$NON-NLS-1$
    }

    /**
     * @see com.velmetia.obf.editparts.DependencyEditPart#refreshStereotypeLabel()
     */
    @Override
    protected void refreshStereotypeLabel() {
        // Do nothing; the label text is fixed.
    }

}
