/*
 * A clickable icon that shows one Label and swaps its image among normal, hover and disabled. A
 * listener on the button model picks the image again on every state change, and setEnabled does
 * the same. Hover takes priority over the disabled image.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.ChangeEvent;
import org.eclipse.draw2d.ChangeListener;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.swt.graphics.Image;

public class IconToggleButton extends Clickable {
	private final Image image;
	private final Image disabledImage;
	private final Image hoverImage;
	private Label iconLabel;
	
   /** 
    * The constructor method for <code>IconToggleButton</code>. 
    */
	public IconToggleButton(Image image, Image hoverImage, Image disabledImage) {
		// The superclass adds this Label through the add override, which stores it in iconLabel.
		// That field has no initializer, so the value survives construction.
		super(new Label(image));
		this.image = image;
		this.disabledImage = disabledImage;
		this.hoverImage = hoverImage;
		setRolloverEnabled(true);
		
		// Every model change, such as mouse-over or arming, reselects the image.
		getModel().addChangeListener(new ChangeListener() {
			public void handleStateChanged(ChangeEvent event) {
				refreshImage();
			}
		});
		setFocusTraversable(false);
	}
	
	public void refreshImage() {
		// The order sets the priority: if the model reports mouse-over, the hover image wins even
		// over the disabled one.
		if (getModel().isMouseOver())
			iconLabel.setIcon(hoverImage);
		else if (!getModel().isEnabled())
			iconLabel.setIcon(disabledImage);
		else 
			iconLabel.setIcon(image);
	}
	
	/**
	 * @see IFigure#add(IFigure, Object, int)
	 */
	public void add(IFigure child, Object constraint, int index){
		super.add(child, constraint, index);
		if (child instanceof Label) {
			Label label = (Label)child;
			// The most recently added Label always becomes the one whose icon is swapped.
			iconLabel = label;
		}
	}
	
	protected void paintBorder(Graphics graphics) {
		super.paintBorder(graphics);
	}
	
	/**
	 * @see IFigure#setEnabled(boolean)
	 */
	public void setEnabled(boolean value){
		super.setEnabled(value);
		// Refreshing waits until a label exists, since refreshImage writes to it.
		if (iconLabel != null)
			refreshImage();
	}
	
}
