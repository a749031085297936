/*
 * Draws a small white-filled circle with a plus-shaped cross inside, whose arms stop crossInset
 * pixels short of the edge at each end. Each setter acts only when the value actually changes: a
 * new diameter resizes the figure, while a new inset or antialias flag just repaints it.
 */
package com.velmetia.classdiagram.decoration;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Ellipse;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;

public class CrossedCircleFigure extends Ellipse {


    /**
     * Width and height of the figure in pixels; the constructor applies this default, and
     * setDiameter keeps both sides equal.
     */
    private int diameter = 16;
    private int crossInset = 4;
    private boolean antialiased = false;

    public CrossedCircleFigure() {
        setSize(diameter, diameter);
        setFill(true);
        setBackgroundColor(ColorConstants.white);
    }

    public int getDiameter() {
        return diameter;
    }

    public void setDiameter(final int diameter) {
        if (this.diameter != diameter) {
            this.diameter = diameter;
            setSize(this.diameter, this.diameter);
        }
    }

    public int getRadius() {
        // Integer division rounds down, so a diameter of 15 gives a radius of 7.
        return getDiameter() / 2;
    }

    public int getCrossInset() {
        return crossInset;
    }

    public void setCrossInset(int corssInset) {
        if (this.crossInset != corssInset) {
            this.crossInset = corssInset;
            repaint();
        }
    }

    public boolean isAntialiased() {
        return antialiased;
    }

    public void setAntialiased(boolean antialiased) {
        if (this.antialiased != antialiased) {
            this.antialiased = antialiased;
            repaint();
        }
    }

    @Override
    public void paint(Graphics graphics) {
        // The antialias mode is set before super.paint so that both the ellipse and the two cross
        // lines use it.
        graphics.setAntialias(isAntialiased()? SWT.ON : SWT.OFF);
        super.paint(graphics);

        Rectangle bounds = getClientArea().getCopy();
        Point top = bounds.getTop();
        Point bottom = bounds.getBottom();
        // With a 16 by 16 client area at (0,0) and inset 4, top is (8,0) and bottom is (8,16), so
        // the vertical arm runs from (8,4) to (8,12).
        graphics.drawLine(top.x, top.y + crossInset, bottom.x, bottom.y - crossInset);
        Point left = bounds.getLeft();
        Point right = bounds.getRight();
        graphics.drawLine(left.x + crossInset, left.y, right.x - crossInset, right.y);
    }
}
