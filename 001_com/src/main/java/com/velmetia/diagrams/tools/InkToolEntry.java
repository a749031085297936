/*
 * Palette entry whose label and description both use the ink tool message; createTool builds a new
 * InkTool directly each time.
 */
package com.velmetia.diagrams.tools;

import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * 
 * Entry for {@link InkTool}
 * 
 */
public class InkToolEntry extends ToolEntry {

	public InkToolEntry(ImageDescriptor plugInIcon) {
		super(EditorMessages.InkTool_0, EditorMessages.InkTool_0, plugInIcon, plugInIcon, InkTool.class);
	}

	@Override
	public Tool createTool() {
		return new InkTool();
	}
}
