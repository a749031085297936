package com.velmetia.diagrams.handles;

import com.velmetia.diagrams.locators.StackedLocator;

import org.eclipse.draw2d.Locator;
import org.eclipse.gef.GraphicalEditPart;

public class ShowAssociatedHandle extends DefaultButtonHandle 
{
	private static final int INDEX = 2;

	/**
	 * Constructor, which will use the default index
	 * 
	 * @param owner the owner edit part 
	 */
	public ShowAssociatedHandle(GraphicalEditPart owner) 
	{
		// The default locator position is INDEX+1, which is 3, while getIndex still returns 2.
		this(owner, INDEX+1);
	}
	

	/**
	 * Constructor with given index
	 * 
	 * @param owner the owner edit part
	 * @param index the index of the buttons position relative to other buttons
	 */
	public ShowAssociatedHandle(GraphicalEditPart owner, int index)
	{
		super(owner, "productDesign/ExplorativeBrowsingTentaclesAssociated.gif", "Show associated");
		// The stack position comes from the index argument.
		Locator locator = new StackedLocator(owner.getFigure(), index);
		setLocator(locator);
	}
	

	public int getIndex()
	{
		return INDEX;
	}
}
