package com.velmetia.diagrams.tools;

import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Palette entry for the universal tool; the tool class is supplied by the caller.
 * 
 */
public class UniversalToolEntry extends ToolEntry {

	/**
	 * _drawer is the tool class that the inherited createTool instantiates.
	 */
	public UniversalToolEntry(String _label, String _shortDescription, ImageDescriptor _iconSmall, ImageDescriptor _iconLarge, Class<?> _drawer) {
		super(_label, _shortDescription, _iconSmall, _iconLarge, _drawer);
	}

	public UniversalToolEntry(ImageDescriptor _iconSmall, Class<?> _drawer) {
		// Uses a fixed label and description, and the same icon for both sizes.
		super("UniversalTool", "UniversalTool", _iconSmall, _iconSmall, _drawer);
	}

	@Override
	public Tool createTool() {
		return super.createTool();
	}
}
