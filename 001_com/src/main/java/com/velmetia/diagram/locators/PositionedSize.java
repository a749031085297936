/*
 * Contract for a rectangle-like value whose position, width and height can each be read and
 * changed on their own.
 */
package com.velmetia.diagram.locators;

import org.eclipse.draw2d.geometry.Point;

public interface PositionedSize {

    public abstract void setPosition( Point point );

    public abstract Point getPosition();

    public abstract void updateWidth( int width );

    public abstract int getWidth();

    public abstract void updateHeight( int height );

    public abstract int getHeight();

}
