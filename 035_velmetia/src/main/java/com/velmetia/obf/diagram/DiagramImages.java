package com.velmetia.obf.diagram;

import com.velmetia.diagrams.plugin.DiagramPlugin;
import com.velmetia.diagram.ui.ImageRegistryImageProvider;

import org.eclipse.swt.graphics.Image;

/**
 * This is a concrete support wrapper for the ImageRegistry.
 */
public class DiagramImages extends ImageRegistryImageProvider
{
	/**
	 * Uses the diagram plugin's shared image registry, so the plugin instance must exist first.
	 */
	public DiagramImages()
	{
		super(DiagramPlugin.getInstance().getImageRegistry());
	}

	@Override
	public Image getImage(String key)
	{
		return super.getImage(key);
	}
}
