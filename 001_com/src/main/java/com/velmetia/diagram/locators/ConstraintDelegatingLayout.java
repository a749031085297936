/*
 * Freeform layout that stores and reads the constraints of overlay wrapper figures under their
 * content figure instead of under the wrapper. A wrapper and its content therefore share one
 * constraint entry, and setting a constraint through either gives the same bounds when looked up
 * through getConstraint.
 */
package com.velmetia.diagram.locators;

import com.velmetia.obf.figures.OverlayProvider;

import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;

public class ConstraintDelegatingLayout extends FreeformLayout {
    
    public ConstraintDelegatingLayout() {
        super();
    }
    
    @Override
    public Object getConstraint( IFigure figure ) {
        if( figure instanceof OverlayProvider ) {
            return super.getConstraint( ((OverlayProvider)figure).getContentFigure() );
        } else {
            return super.getConstraint( figure );
        }
    }
    
    @Override
    public void setConstraint( IFigure figure, Object constraint ) {
        if( figure instanceof OverlayProvider ) {
            super.setConstraint( ((OverlayProvider)figure).getContentFigure(), constraint );
        } else {
            super.setConstraint( figure, constraint );
        }
    }

}
