/*
 * Palette entry for ZoomTool with 16- and 24-pixel icons from the plugin image registry; users may
 * not modify it, and createTool returns a new ZoomTool each time.
 */
package com.velmetia.diagrams.tools;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * 
 * Entry for {@link ZoomTool}
 * 
 */
public class ZoomToolEntry extends ToolEntry {

	public ZoomToolEntry() {
		this("Zoom in/out");
	}

	public ZoomToolEntry(String label) {
		// A null description leaves the entry without a short description.
		this(label, null);
	}

	public ZoomToolEntry(String label, String desc) {
		super(label, desc, ImageDescriptor.createFromImage(DiagramsEditorPlugin.getDefault().getImageRegistry().get("zoom16x16.png")),
				ImageDescriptor.createFromImage(DiagramsEditorPlugin.getDefault().getImageRegistry().get("zoom24x24.png")));
		setUserModificationPermission(PERMISSION_NO_MODIFICATION);
	}

	@Override
	public Tool createTool() {
		return new ZoomTool();
	}

}
