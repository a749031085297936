package com.velmetia.diagrams.handles;

import com.velmetia.obf.figures.RolloverIconButton;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagram.ui.ImageProvider;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * A handle whose figure is a RolloverIconButton built from the named image and its disabled
 * variant.
 */
public abstract class ButtonHandle extends OverlayHandle 
{
	/**
	 * IS the MARGIN between the button in pixel
	 */
	public static final int MARGIN = 5;

	
	public ButtonHandle(GraphicalEditPart owner, String imageName, String tooltipText, ImageProvider imageRegistry)
	{
		super(owner, imageName, imageRegistry);
		
		// The tooltip gets a 3-pixel margin around its text.
		Label tooltip = new Label(tooltipText);
		tooltip.setBorder(new MarginBorder(3));
		setToolTip(tooltip);
	}
	
	/**
	 * @return the index of the button
	 * can be used e. g. for positioning
	 */
	public abstract int getIndex();

	/**
	 * Adds the given listener to the button figure.
	 * 
	 * @param listener the mouse motion listener to add
	 */
	public void addMouseMotionListener(MouseMotionListener listener) {
		((RolloverIconButton) getHandleFigure()).addMouseMotionListener(listener);
	}

	
	/**
	 * Removes the given listener as one of the listeners concerned with mouse motion/mouse hover
	 * events.
	 * @param listener  the mouse motion listener to remove
	 */
	public void removeMouseMotionListener(MouseMotionListener listener) {
		((RolloverIconButton) getHandleFigure()).removeMouseMotionListener(listener);
	}

	
	protected RolloverIconButton createButtonFigure() 
	{
		// The disabled image is looked up under a prefixed key, e.g. "a.gif" becomes
		// "__disabled__/a.gif".
		String disabledKey = "__disabled__/" + imageName;
		Image disabledImage = imageRegistry.getImage(disabledKey);
		Image enabledImage = getImage();
		
		RolloverIconButton iconButton = new RolloverIconButton(enabledImage,disabledImage);
		// Non-opaque, so only the icon and the hover or pressed colour are drawn.
		iconButton.setOpaque(false);
		
		iconButton.setHoverColor(getHoverColor());
		iconButton.setPressedColor(getArmedColor());
		
		return iconButton;
	}

	private Color getArmedColor()
	{
		return DiagramsEditorPlugin.getDefault().getColorRegistry().get("colorDefaultArmed");

	}

	private Color getHoverColor()
	{
		return DiagramsEditorPlugin.getDefault().getColorRegistry().get("colorDefaultHover");
	}

	/**
	 * No drag tracker is provided for button handles.
	 */
	protected DragTracker createDragTracker() {
		return null;
	}
	
	@Override
	protected IFigure createFigure()
	{
		// The mouse-listener methods cast the handle figure to RolloverIconButton and depend on
		// this returning one.
		return createButtonFigure();
	}

}
