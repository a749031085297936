/*
 * Zooms a graphical viewer on mouse press: button 1 zooms in and button 3 zooms out by one step of
 * the root edit part's zoom manager. Other buttons do nothing beyond being reported as handled.
 * The constructor builds the cursor once, and deactivate releases it.
 */
package com.velmetia.diagrams.tools;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.tools.AbstractTool;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * 
 * Provide zoom function to the whole diagram: left button zooms in, right button zooms out.
 * 
 */
public class ZoomTool extends AbstractTool {

	public ZoomTool() {
		setDefaultCursor(createCursor());
	}

	// @see org.eclipse.gef.tools.AbstractTool#deactivate()
	public void deactivate() {
		if (!isActive())
			return;

		super.deactivate();
		// Disposing frees the native cursor, and nulling the field stops a later deactivate from
		// disposing it twice.
		if (cursor != null) {
			cursor.dispose();
			cursor = null;
		}
	}

	protected Cursor createCursor() {
		Display display = Display.getDefault();
		ImageData sourceData = DiagramsEditorPlugin.getDefault().getImageRegistry().get("zoominout_source.bmp").getImageData();
		ImageData maskData = DiagramsEditorPlugin.getDefault().getImageRegistry().get("zoom_mask.bmp").getImageData();
		cursor = new Cursor(display, sourceData, maskData, 0, 0);
		return cursor;
	}

	/**
	 * @see org.eclipse.gef.tools.AbstractTool#handleButtonDown(int)
	 */
	protected boolean handleButtonDown(int button) {
		if (button == 1) {
			EditPartViewer viewer = getCurrentViewer();
			if (viewer != null) {
				if (viewer instanceof GraphicalViewer) {
					((ScalableFreeformRootEditPart) viewer.getRootEditPart()).getZoomManager().zoomIn();
				}
			}
		}
		if (button == 3) {
			EditPartViewer viewer = getCurrentViewer();
			if (viewer instanceof GraphicalViewer) {
				((ScalableFreeformRootEditPart) viewer.getRootEditPart()).getZoomManager().zoomOut();
			}
		}
		return true;
	}

	protected Cursor cursor;

	/**
	 * @see org.eclipse.gef.Tool#getCommandName()
	 */
	protected String getCommandName() {
		return EditorMessages.ZoomTool_0;
	}

	protected String getDebugName() {
		return EditorMessages.ZoomTool_0;
	}
}
