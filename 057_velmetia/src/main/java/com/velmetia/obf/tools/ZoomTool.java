/*
 * Palette tool that zooms the graphical viewer by clicking: the left button zooms in one step and
 * the right button zooms out, both through the ZoomManager of the viewer's root edit part. The
 * constructor builds a custom cursor from two images in the plugin's image registry, and
 * deactivation disposes it.
 */
package com.velmetia.obf.tools;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.tools.AbstractTool;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;

public class ZoomTool extends AbstractTool
{
    /**
     * Set by createCursor and also installed as the default cursor; it is null after deactivation.
     */
    protected Cursor cursor;
    
    public ZoomTool()
    {
        super();
        
        setDefaultCursor(createCursor());
    }
    
    @Override
    public void deactivate()
    {
        // This guard stops a repeated deactivate from running the superclass twice or touching the
        // already released cursor.
        if( !isActive() ) return;
        
        super.deactivate();
        
        if( cursor != null )
        {
            cursor.dispose();
            cursor = null;
        }
    }
    
    protected Cursor createCursor()
    {
        Display display = Display.getDefault();
        
        ImageData data = DiagramsEditorPlugin.getDefault().getImageRegistry().get("zoominout_source.bmp").getImageData();
        ImageData mask = DiagramsEditorPlugin.getDefault().getImageRegistry().get("zoom_mask.bmp").getImageData();
        
        // The image data and the mask give the cursor its shape, and the hotspot is the top-left
        // pixel (0,0).
        cursor = new Cursor( display, data, mask, 0, 0 );
        return cursor;
    }
    
    @Override
    protected boolean handleButtonDown(int button)
    {
        // Zoom in if the left mouse button was pressed
        if( button == 1 )
        {
            EditPartViewer viewer = getCurrentViewer();
            
            if( viewer != null && viewer instanceof GraphicalViewer )
            {
                GraphicalViewer gviewer = (GraphicalViewer)viewer;
                // Assumes the root is a ScalableFreeformRootEditPart; any other root type throws
                // ClassCastException here.
                ScalableFreeformRootEditPart root = (ScalableFreeformRootEditPart)gviewer.getRootEditPart();
                ZoomManager manager = root.getZoomManager();
                manager.zoomIn();
            }
        }
        // Zoom out if the right mouse button was pressed
        if( button == 3 )
        {
            EditPartViewer viewer = getCurrentViewer();
            
            if( viewer instanceof GraphicalViewer )
            {
                GraphicalViewer gviewer = (GraphicalViewer)viewer;
                ScalableFreeformRootEditPart root = (ScalableFreeformRootEditPart)gviewer.getRootEditPart();
                ZoomManager manager = root.getZoomManager();
                manager.zoomOut();
            }
        }
        
        // Returns true for every button, so the event counts as handled even when nothing zoomed.
        return true;
    }
    
    @Override
    protected String getCommandName()
    {
        // The command name and the debug name share the same message.
        return EditorMessages.ZoomTool_0;
    }
    
    @Override
    protected String getDebugName()
    {
        return EditorMessages.ZoomTool_0;
    }
}
