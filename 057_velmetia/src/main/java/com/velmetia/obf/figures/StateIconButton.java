package com.velmetia.obf.figures;

import org.eclipse.draw2d.ChangeEvent;
import org.eclipse.draw2d.ChangeListener;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.swt.graphics.Image;

/**
 * Clickable showing one of three icons. Hover takes priority over disabled, and disabled over
 * enabled.
 */
public class StateIconButton extends Clickable
{
	private final Image enabledIcon;
	private final Image disabledIcon;
	private final Image hoverIcon;
	private Label iconLabel;
	
	/**
	 * Constructor for a button that can change icons on mouse hover
	 * @param enabledIcon - icon displayed initially and while not hovering
	 * @param hoverIcon - icon displayed while hovering
	 * @param disabledIcon - icon set when button is disabled
	 */
	public StateIconButton(Image enabledIcon, Image hoverIcon, Image disabledIcon)
	{
		// Passing the label to super goes through add, which records it as iconLabel before the
		// listener below can fire.
		super(new Label(enabledIcon));
		this.enabledIcon = enabledIcon;
		this.disabledIcon = disabledIcon;
		this.hoverIcon = hoverIcon;
		setRolloverEnabled(true);
		// Every model change re-picks the icon.
		getModel().addChangeListener(new ChangeListener() {

			@Override
			public void handleStateChanged(ChangeEvent event) 
			{
				updateIcon();
			}
		});
		setFocusTraversable(false);
	}
	
	public void updateIcon()
	{
		if (getModel().isMouseOver()){
			iconLabel.setIcon(hoverIcon);
		}else if (!getModel().isEnabled()){
			iconLabel.setIcon(disabledIcon);
		}else{
			iconLabel.setIcon(enabledIcon);
		}
	}
	
	@Override
	public void add(IFigure figure, Object constraint, int index) 
	{
		super.add(figure, constraint, index);
		// The most recently added Label becomes the icon label.
		if (figure instanceof Label)
		{
			iconLabel = (Label)figure;
		}
	}

	@Override
	protected void paintBorder(Graphics graphics) 
	{
		super.paintBorder(graphics);
	}
	
	@Override
	public void setEnabled(boolean value) 
	{
		super.setEnabled(value);
		if (iconLabel != null){
			// This runs last, so it picks enabled or disabled and ignores the hover state.
			iconLabel.setIcon(value ? enabledIcon : disabledIcon);
		}
	}
}
