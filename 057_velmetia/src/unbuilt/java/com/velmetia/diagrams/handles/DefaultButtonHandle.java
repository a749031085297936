package com.velmetia.diagrams.handles;

import com.velmetia.diagrams.editparts.EditorImageRegistry;
import com.velmetia.diagram.ui.ImageProvider;

import org.eclipse.gef.GraphicalEditPart;

/**
 * Default implementation for buttons.
 * This DefaultButtonHandler will make use of the default image registry
 */
public abstract class DefaultButtonHandle extends ButtonHandle
{

	
	/**
	 * A single registry created when the class loads, shared by every default button handle.
	 */
	private static final ImageProvider DEFAULT_REGISTRY = new EditorImageRegistry();

	/**
	 * Creates a new ButtonHandle
	 * 
	 * @param owner the owner edit part
	 * 
	 * @param imageName the name of the image 

	 * @param tooltipText the text of the tooltip text
	 */
	public DefaultButtonHandle(GraphicalEditPart owner, String imageName, String tooltipText)
	{
		super(owner, imageName, tooltipText,DEFAULT_REGISTRY);
	}
	

}
