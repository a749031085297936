/*
 * A flat draw2d button with one icon that swaps to a second image when disabled, backed by a
 * rounded hover or pressed tint. The constructor's setContents call puts in a label with the
 * enabled icon, and the add override picks out that label so updateIcon can change its image
 * later.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.Button;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class RolloverIconButton extends Button 
{
	private boolean vertical = true;
	private Color hoverColor;
	private Color pressedColor;
	private Image enabledIcon;
	private Image disabledIcon;
	private Label iconLabel;
	
	public RolloverIconButton(Image iconImage, Image disabledIcon)
	{
		super(null, iconImage);
		setRolloverEnabled(true);
		setEnabledIcon(iconImage);
		this.disabledIcon = disabledIcon;
		setFocusTraversable(false);
	}

	@Override
	public void add(IFigure figure, Object constraint, int index) 
	{
		super.add(figure, constraint, index);
		// A child label counts as the icon label only when its icon is the current enabled image.
		if ((figure instanceof Label) == false)
		{
			return;
		}
		Label label = (Label)figure;
		if (label.getIcon() == enabledIcon)
		{
			iconLabel = label;
		}
	}

	/**
	 * Left empty so no border is painted.
	 */
	@Override
	protected void paintBorder(Graphics graphics) 
	{
	}
	
	@Override
	protected void paintFigure(Graphics graphics) 
	{		
		if (isOpaque()){
			// Because vertical is always true, an opaque button gets a vertical gradient over its
			// full bounds.
			graphics.fillGradient(getBounds(), isGradientVertical());
		}
		super.paintFigure(graphics);
	}

	@Override
	protected void paintClientArea(Graphics graphics) 
	{		
		if (isEnabled()){
			graphics.pushState();
			// The hover tint shows only while the pointer is over the button and it is not
			// pressed; a pressed button gets the pressed tint instead, both as rounded rectangles
			// with 5 by 5 corners.
			if (isRolloverEnabled() && !getModel().isArmed() && getModel().isMouseOver())
			{
				graphics.setBackgroundColor(getHoverColor());
				graphics.fillRoundRectangle(getBounds(), 5, 5);
			}
			else if (getModel().isArmed())
			{
				graphics.setBackgroundColor(getPressedColor());
				graphics.fillRoundRectangle(getBounds(), 5, 5);
			}
			graphics.popState();
		}
		super.paintClientArea(graphics);
	}
	
	public boolean isGradientVertical() 
	{
		return vertical;
	}
	
	@Override
	public void setEnabled(boolean value) 
	{
		super.setEnabled(value);
		updateIcon();
	}

	/**
	 * Called only from the constructor; while no icon label is known, setContents builds one that
	 * holds the enabled image.
	 */
	private void setEnabledIcon(Image enabledIcon) 
	{
		if (this.enabledIcon == enabledIcon)
		{
			return;
		}
		this.enabledIcon = enabledIcon;
		if (iconLabel == null)
		{
			setContents(new Label(enabledIcon));
		}
		updateIcon();
	}

	private void updateIcon() 
	{
		if (iconLabel == null)
		{
			return;
		}
		if (isEnabled())
		{
			iconLabel.setIcon(enabledIcon);
		}
		else
		{
			iconLabel.setIcon(disabledIcon);
		}
		
	}
	
	public Color getHoverColor() 
	{
		return hoverColor;
	}

	public void setHoverColor(Color hoverColor) 
	{
		if (this.hoverColor != hoverColor)
		{
			this.hoverColor = hoverColor;
			repaint();
		}
	}

	public Color getPressedColor() 
	{
		return pressedColor;
	}

	public void setPressedColor(Color pressedColor) 
	{
		if (this.pressedColor != pressedColor)
		{
			this.pressedColor = pressedColor;
			repaint();
		}
	}
}
