package com.velmetia.editparts.layout;

import com.velmetia.obf.figurelayout.BaseResizeTracker;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class ScaledResizeTracker
    extends BaseResizeTracker {

    private double widthScale;

    private double heightScale;

    /**
     * Constructor
     *
     * @param pFig the owning figure
     * @param pDir the direction
     * @param widthScale fraction of the width to shift the new bounds by
     * @param heightScale fraction of the height to shift the new bounds by
     */
    public ScaledResizeTracker(IFigure pFig, int pDir, double widthScale, double heightScale) {
        // This form uses zero border tolerance in both directions.
        super(pFig, pDir, 0, 0);
        this.widthScale = widthScale;
        this.heightScale = heightScale;
    }

    /**
     * Constructor
     *
     * @param pFig the owning figure
     * @param pDir the direction
     * @param pHorzBorderTol the horizontal border tolerance
     * @param pVertBorderTol the vertical border tolerance
     * @param widthScale fraction of the width to shift the new bounds by
     * @param heightScale fraction of the height to shift the new bounds by
     */
    public ScaledResizeTracker(IFigure pFig, int pDir,
            int pHorzBorderTol, int pVertBorderTol, double widthScale, double heightScale) {
        super(pFig, pDir, pHorzBorderTol, pVertBorderTol);
        this.widthScale = widthScale;
        this.heightScale = heightScale;
    }

    /**
     * Only the location moves; the size from the base class is kept. Example: bounds 100x40 with
     * scales -0.5 and 0 shift x by -50 and y by 0.
     */
    @Override
    protected Rectangle getNewBounds(Dimension pDelta, Point pMove) {
        Rectangle result = super.getNewBounds(pDelta, pMove);

        // The int casts truncate toward zero, so 5 * 0.5 and 5 * -0.5 shift by 2 and -2. translate
        // changes result in place and returns it.
        return result.translate((int) (result.width * widthScale), (int) (result.height * heightScale));
    }

}
