/*
 * Adds outer-panel styling to the base colorizer. Base styling also sets the panel's gradient from
 * and to colors, and foreground styling also sets the panel's foreground, all resolved from the
 * VisualStyle.
 */
package com.velmetia.diagrams.editparts;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.obf.figures.AbstractNodeFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;

final class ContainerFigureStyler extends ElementColorizer {

    public void applyStyle(ContainerEditPart part, AbstractNodeFigure figure, VisualStyle style) {
        figure.getOuterPanel().setGradientFromColor(resolveFromColor(style));
        figure.getOuterPanel().setGradientToColor(resolveToColor(style));
    }

    public void refreshStyle(ContainerEditPart part, AbstractNodeFigure figure, VisualStyle style) {
        super.applyForeground(part, figure, style);
        figure.getOuterPanel().setForegroundColor(resolveForegroundColor(style));
    }

    /**
     * Routes through refreshStyle, so the arguments must be a ContainerEditPart and an
     * AbstractNodeFigure or the casts fail.
     */
    @Override
    public void applyForeground(GraphicalEditPart part, IFigure figure, VisualStyle style) {
        refreshStyle((ContainerEditPart) part, (AbstractNodeFigure) figure, style);
    }

    @Override
    public void applyBaseStyle(GraphicalEditPart part, IFigure figure, VisualStyle style) {
        super.applyBaseStyle(part, figure, style);
        applyStyle((ContainerEditPart) part, (AbstractNodeFigure) figure, style);
    }

}
