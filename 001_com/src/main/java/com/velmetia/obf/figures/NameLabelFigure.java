package com.velmetia.obf.figures;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.GraphicalEditPart;

/**
 * A figure that shows a single name label laid out horizontally.
 */
public class NameLabelFigure extends OwnedFigure
{

	public NameLabelFigure(GraphicalEditPart owner)
	{
		super(owner);
		
		// Horizontal toolbar layout. The name label is created on first access and stays
		// transparent over the parent's background.
		this.setLayoutManager(new ToolbarLayout(true));
		add(getNameLabel());
	}

	private Label nameLabel;

	public Label getNameLabel()
	{
		if (nameLabel == null)
		{
			nameLabel = new Label();
			nameLabel.setOpaque(false);
		}
		return nameLabel;
	} 
	
}
