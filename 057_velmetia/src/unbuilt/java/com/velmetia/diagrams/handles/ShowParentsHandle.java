package com.velmetia.diagrams.handles;

import com.velmetia.diagrams.locators.StackedLocator;

import org.eclipse.draw2d.Locator;
import org.eclipse.gef.GraphicalEditPart;

public class ShowParentsHandle extends DefaultButtonHandle
{
	private static final int INDEX = 1;

	/**
	 * Constructor, which will use the default index
	 * 
	 * @param owner the owner edit part 
	 */
	public ShowParentsHandle(GraphicalEditPart owner)
	{
		this(owner, INDEX+1);
	}
	

	/**
	 * Constructor with given index
	 * 
	 * @param owner the owner edit part
	 * @param index the index of the button; the position of this button is fixed
	 */
	public ShowParentsHandle(GraphicalEditPart owner, int index)
	{
		super(owner, "productDesign/ExplorativeBrowsingTentaclesParents.gif", "Show parents");
		// The locator position is always 2, whatever index is given.
		Locator locator = new StackedLocator(owner.getFigure(), 2);
		setLocator(locator);
	}
	
	public int getIndex()
	{
		return INDEX;
	}
}
