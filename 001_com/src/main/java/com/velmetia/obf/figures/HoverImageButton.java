package com.velmetia.obf.figures;

import org.eclipse.draw2d.Button;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class HoverImageButton extends Button {
	private boolean vertical=true; 
	private Color hoverColor;
	private Color armedColor;
	private Image image;
	private Image disabledImage;
	private Label iconLabel;

	/** Create a new button with the given image. */
	public HoverImageButton(Image image) {
		this(null, image);
	}

	/** Create a new button with the given text caption and image. */
	public HoverImageButton(String text, Image image) {
		super(text, image);
		setRolloverEnabled(true);
		setImage(image);
		setFocusTraversable(false);
	}
	
	/**
	 * @see IFigure#add(IFigure, Object, int)
	 */
	public void add(IFigure child, Object constraint, int index){
		super.add(child, constraint, index);
		// A child Label counts as the icon label if it is the first one, the superclass's label with
		// the caption (added before the image field is set), or if its icon is the very image this
		// button currently holds.
		if (child instanceof Label) {
			Label label = (Label)child;
			if (iconLabel == null || label.getIcon() == image) {
				iconLabel = label;
			}
		}
	}

	/**
	 * Left empty so no button border is drawn.
	 */
	@Override
	protected void paintBorder(org.eclipse.draw2d.Graphics graphics) {
	}

	protected void paintFigure(Graphics graphics) {
		if (isOpaque())
			graphics.fillGradient(getBounds(), isVertical());
		super.paintFigure(graphics);
	}
	
	/**
	 * The hover fill is used only while not armed, so pressing switches to the armed color. Push
	 * and pop keep the fill color from reaching children painted by super.
	 */
	protected void paintClientArea(Graphics graphics) {
		if (isEnabled()) {
			graphics.pushState();
			if (isRolloverEnabled() && !getModel().isArmed() && getModel().isMouseOver()) {
				graphics.setBackgroundColor(getHoverColor());
				graphics.fillRoundRectangle(getBounds(), 5, 5);
			} else if (getModel().isArmed()) {
				graphics.setBackgroundColor(getArmedColor());
				graphics.fillRoundRectangle(getBounds(), 5, 5);
			}
			graphics.popState();
		}
		super.paintClientArea(graphics);
	}
	
	public boolean isVertical(){
		return vertical;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (iconLabel != null) {
			if (isEnabled())
				iconLabel.setIcon(image);
			else 
				iconLabel.setIcon(disabledImage);
		}
	}
	
	/** Set the image for this button figure. */
	public void setImage(Image img) {
		// Returning on the same image avoids disposing and recreating an identical disabled copy.
		if (image == img)
			return;
		// The disabled copy is created and owned here, so it is disposed on replacement. The image
		// passed in is never disposed.
		if (disabledImage != null) {
			disabledImage.dispose();
			disabledImage = null;
		}
		// Must be assigned before setContents so the add override matches the new label by its
		// icon and stores it in iconLabel.
		image = img;
		disabledImage = createDisabledImage(image);
		if (iconLabel == null) {
			setContents(new Label(img));
		}
		iconLabel.setIcon(isEnabled() ? image : disabledImage);
	}
	
	/**
	 * Returns a new SWT image the caller must dispose; null in gives null out.
	 */
	private Image createDisabledImage(Image img) {
		Image image = null;
		if (img != null) {
			image = new Image(img.getDevice(), img, SWT.IMAGE_DISABLE);
		}
		return image;
	}
	
	public Color getHoverColor() {
		return hoverColor;
	}

	public void setHoverColor(Color hoverColor) {
		if (this.hoverColor != hoverColor) {
			this.hoverColor = hoverColor;
			repaint();
		}
	}

	public Color getArmedColor() {
		return armedColor;
	}

	public void setArmedColor(Color armedColor) {
		if (this.armedColor != armedColor) {
			this.armedColor = armedColor;
			repaint();
		}
	}
}
