/*
 * A node figure whose header stacks a «stereotype» label above the name figure and the name
 * decorator. The header is built by createHeaderFigure, which createCompartmentFigure also
 * returns. Font changes are passed on to the stereotype label as well.
 */
package com.velmetia.classdiagram.figure;

import com.velmetia.obf.figures.AbstractNodeFigure;
import com.velmetia.obf.basefigure.CompartmentFigure;
import com.velmetia.obf.basefigure.ContentFigure;
import com.velmetia.palette.ImageKeys;
import com.velmetia.diagram.locators.ShrinkingToolbarLayout;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.draw2d.Label;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class StereotypeFigure extends AbstractNodeFigure {
    private Label stereotypeLabel;
    public StereotypeFigure(GraphicalEditPart owner) {
        super(owner);
    }

    /**
     * This method assigns stereotypeLabel, and setFont reads that field, so setFont works only
     * after the header has been created.
     */
    protected CompartmentFigure createHeaderFigure() {
        CompartmentFigure headerFigure = new CompartmentFigure();

        // Children are spaced 2 pixels apart, hidden children are skipped, and children are not
        // stretched across the minor axis.
        ShrinkingToolbarLayout headerFigureManager = new ShrinkingToolbarLayout();
        headerFigureManager.setMinorAlignment(0);
        headerFigureManager.setSpacing(2);
        headerFigureManager.setObserveVisibility(true);
        headerFigureManager.setStretchMinorAxis(false);

        headerFigure.setLayoutManager(headerFigureManager);

        stereotypeLabel = new Label("\u00abstereotype\u00bb");
        headerFigure.add(stereotypeLabel);
        headerFigure.add(getNameFigure());
        headerFigure.add(getNameDecorator());
        return headerFigure;
    }


    @Override
    public void setFont(Font font){
        super.setFont(font);
        // The stereotype label gets its own font returned by DiagramUtils.copyFont instead of the
        // instance passed in.
        stereotypeLabel.setFont(DiagramUtils.copyFont(font));
    }

    protected Image getStereotypeImage() {
        // Looks up the image in the activator's image registry, using the key built below.
        return Activator.getDefault().getImageRegistry().get(getStereotypeImageKey());
    }

    protected String getStereotypeImageKey() {
        return ImageKeys.getKey("com.velmetia.diagrams.classdiagram.gef.Stereotype");
    }

    @Override
    protected int getKeyCode(int currentKeyCode) {
        // Sets the lowest bit of the superclass's key code: 4 becomes 5, while 5 stays 5.
        return super.getKeyCode(currentKeyCode) | 1;
    }

    protected ContentFigure createCompartmentFigure() {
        // The header serves as this node's compartment figure.
        return createHeaderFigure();
    }

}
