package com.velmetia.diagrams.handles;

import com.velmetia.diagrams.locators.StackedLocator;

import org.eclipse.draw2d.Locator;
import org.eclipse.gef.GraphicalEditPart;

public class ShowChildrenHandle extends DefaultButtonHandle 
{
	private static final int INDEX = 0;

	/**
	 * Constructor, which will use the default index
	 * 
	 * @param owner the owner edit part 
	 */
	public ShowChildrenHandle(GraphicalEditPart owner)
	{
		// The default passes 1, which the other constructor does not use.
		this(owner, INDEX+1);
	}
	

	/**
	 * Constructor with given index
	 * 
	 * @param owner the owner edit part
	 * @param index the index of the button; the position of this button is fixed
	 */
	public ShowChildrenHandle(GraphicalEditPart owner, int index) 
	{
		super(owner, "productDesign/ExplorativeBrowsingTentaclesChildren.gif", "Show children");
		// The locator position is always 1, whatever index is given.
		Locator locator = new StackedLocator(owner.getFigure(), 1);
		setLocator(locator);
	}
	
	public int getIndex()
	{
		return INDEX;
	}
}
