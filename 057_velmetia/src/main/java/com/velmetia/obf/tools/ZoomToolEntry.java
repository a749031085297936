/*
 * Fixed palette entry for ZoomTool, with 16- and 24-pixel icons taken from the plugin's image
 * registry. The shorter constructors fill in a default label and a null description.
 */
package com.velmetia.obf.tools;

import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.jface.resource.ImageDescriptor;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

public class ZoomToolEntry extends ToolEntry
{
    public ZoomToolEntry()
    {
        this( "Zoom in/out" );
    }
    
    public ZoomToolEntry(String label)
    {
        this( label, null );
    }
    
    public ZoomToolEntry(String label,
                         String shortDesc)
    {
        super(
                label,
                shortDesc,
                ImageDescriptor.createFromImage(DiagramsEditorPlugin.getDefault().getImageRegistry().get("zoom16x16.png")),
                ImageDescriptor.createFromImage(DiagramsEditorPlugin.getDefault().getImageRegistry().get("zoom24x24.png"))
             );
        // Marks the entry unmodifiable, so palette customization cannot change it.
        setUserModificationPermission( PERMISSION_NO_MODIFICATION );
    }

    @Override
    public Tool createTool()
    {
        // Returns a fresh ZoomTool on each call, each with its own cursor.
        return new ZoomTool();
    }
}
