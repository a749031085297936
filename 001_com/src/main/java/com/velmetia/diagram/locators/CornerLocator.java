/*
 * Places a figure so that a chosen corner of it meets the reference point from the side locator,
 * then shifts it by the configured offsets.
 */
package com.velmetia.diagram.locators;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class CornerLocator extends SideLocator {

    public CornerLocator( IFigure reference, int side ) {
        super( reference, side );
    }

    public CornerLocator( IFigure reference, int side, int offSetX, int offSetY ) {
        super( reference, side, offSetX, offSetY );
    }

    @Override
    protected Rectangle getNewBounds( Dimension size, Point referencePoint ) {
        final Rectangle newBounds = new Rectangle( referencePoint, size );

        // SOUTH_WEST puts the figure's bottom-left on the reference point, NORTH_EAST its
        // top-right, SOUTH_EAST its bottom-right, any other side its top-left.
        switch( getSide() ) {
            case PositionConstants.SOUTH_WEST:
                newBounds.translate( 0, -size.height );
                break;

            case PositionConstants.NORTH_EAST:
                newBounds.translate( -size.width, 0 );
                break;

            case PositionConstants.SOUTH_EAST:
                newBounds.translate( -size.width, -size.height );
                break;
        }

        // Offsets apply after corner alignment: size 16x10 at (50,50) with SOUTH_EAST gives
        // (34,40), and offsets (2,3) then move it to (36,43).
        newBounds.translate( getXOffset(), getYOffset() );

        return newBounds;
    }

    @Override
    public void relocate( IFigure target ) {
        super.relocate( target );
    }

}
