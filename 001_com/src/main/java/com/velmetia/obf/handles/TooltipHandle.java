/*
 * Handle whose inner figure is a hover button showing the handle image, with a label tooltip that
 * has a 3-pixel margin. Hover and armed colours come from the editor plugin's colour registry.
 * Mouse motion listeners are attached to the inner button instead of the handle, and each subclass
 * supplies an index through getIndex.
 */
package com.velmetia.obf.handles;

import com.velmetia.diagram.ui.ImageProvider;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.obf.figures.HoverImageButton;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Color;

public abstract class TooltipHandle extends BaseHandle {
    public static final int MARGIN = 5;
    
    public TooltipHandle(GraphicalEditPart owner, String iconPath, String tooltip) {
        this(owner, iconPath, tooltip, DEFAULT_IMAGE_PROVIDER);
    }

    public TooltipHandle(GraphicalEditPart owner, String iconPath, String tooltip, ImageProvider imageProvider) {
        super(owner, iconPath, imageProvider);
        Label tooltipFigure = new Label(tooltip);
        tooltipFigure.setBorder(new MarginBorder(3));
        setToolTip(tooltipFigure);
    }
    /**
     * The show-children, show-parents and show-associated handles return the constants 0, 1 and 2.
     */
    public abstract int getIndex();
    /**
     * The cast requires createFigure to return a HoverImageButton; any other figure type makes
     * adding or removing a listener throw ClassCastException.
     */
    @Override
    public void addMouseMotionListener(MouseMotionListener listener) {
        ((HoverImageButton)getFigure()).addMouseMotionListener(listener);
    }

    @Override
    public void removeMouseMotionListener(MouseMotionListener listener) {
        ((HoverImageButton)getFigure()).removeMouseMotionListener(listener);
    }

    /**
     * The button is not opaque, so it fills no background and only the image and the hover or
     * armed colours show.
     */
    protected HoverImageButton createHoverFigure() {
        HoverImageButton button = new HoverImageButton(getImage());
        button.setOpaque(false);
        button.setHoverColor(getDefaultHoverColor());
        button.setArmedColor(getDefaultArmedColor());
        return button;
    }

    private Color getDefaultArmedColor() {
        return DiagramsEditorPlugin.getDefault().getColorRegistry().get("colorDefaultArmed");
    }

    private Color getDefaultHoverColor() {
        return DiagramsEditorPlugin.getDefault().getColorRegistry().get("colorDefaultHover");
    }

    /**
     * Returns null, so this handle supplies no drag tracker of its own.
     */
    protected DragTracker createDragTracker() {
        return null;
    }

    /**
     * Creates the figure to be used as this handle's visual representation. The default implementation returns a
     * HoverImageButton with the image specified in the constructor.
     * 
     * @return a new HoverImageButton
     */
    @Override
    protected IFigure createFigure() {
        return createHoverFigure();
    }

}
