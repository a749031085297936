/*
 * Saves the active diagram editor's graphical viewer as an image through ImageExporter, and does
 * nothing when no diagram editor is active.
 */
package com.velmetia.diagrams.handlers;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.GraphicalViewer;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagram.ui.ImageExporter;

/**
 * Handler for 'Export image'.
 * 
 */
public class ExportImageHandler extends AbstractDiagramHandler {

	@Override
	public void executeOnEditor(ExecutionEvent event, DiagramEditor editor)
			throws ExecutionException {
		// AbstractDiagramHandler passes null when the active editor is not a diagram editor.
		if (editor == null) {
			return;
		}
		// Any export exception is logged instead of thrown, so the command never reports failure
		// to its caller.
		try {
			ImageExporter exporter = new ImageExporter();
			exporter.save(editor, (GraphicalViewer) editor.getAdapter(GraphicalViewer.class));
		} catch (Exception e) {
			UmlLabLogger.getInstance().log("Image export of diagram failed", e); //$NON-NLS-1$
		}
	}
}
