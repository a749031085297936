package com.velmetia.diagram.locators;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Rectangle usable as a PositionedSize; every update changes this rectangle itself.
 */
public class MutableBounds extends Rectangle implements PositionedSize {
    
    /**
     * Kept fixed so serialized instances stay readable.
     */
    private static final long serialVersionUID = -7726653001269013068L;

    /**
     * Constructs MutableBounds with the given x, y, width, and height.
     *
     * @param x
     *            The x coordinate of the top left corner
     * @param y
     *            The y coordinate of the top left corner
     * @param width
     *            The width of the bounds
     * @param height
     *            The height of the bounds
     */
    public MutableBounds(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    @Override
    public void setPosition( Point position ) {
        setLocation( position );
    }

    @Override
    public Point getPosition() {
        return getLocation();
    }

    @Override
    public void updateWidth( int width ) {
        // Each dimension update keeps the other one unchanged.
        setSize( width, getHeight() );
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public void updateHeight( int height ) {
        setSize( getWidth(), height );
    }

    @Override
    public int getHeight() {
        return this.height;
    }
}
