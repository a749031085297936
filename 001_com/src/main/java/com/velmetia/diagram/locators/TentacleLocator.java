/*
 * Lines up handle icons in a horizontal row beside the reference figure, one slot after another.
 * The first slot starts one icon width right of the side locator's position and 5 pixels higher.
 */
package com.velmetia.diagram.locators;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class TentacleLocator extends SideLocator{
    private static final int GAP = 7;
    private static final int VERTICAL_OFFSET = 5;

    private final int index;
    
    public TentacleLocator( IFigure reference , int index) {
        super(reference, 9);
        this.index = index;
    }
    @Override
    protected Rectangle getNewBounds( Dimension size, Point referencePoint ) {
        Rectangle newBounds = super.getNewBounds( size, referencePoint );
        newBounds.translate(  size.width, -VERTICAL_OFFSET );
        // Each slot beyond the first adds one icon width plus a 7-pixel gap: a 16-wide icon in
        // slot 3 moves 2*(16+7) = 46 further right. Slots of 1 or less get no extra shift.
        if (index > 1) {
            int displacement = (index - 1);
            newBounds.translate( displacement * size.width, 0 );
            
            // introduce a constant gap to avoid visual overlap
            newBounds.translate( displacement * GAP, 0 );
        }
        return newBounds;
    }
}
