package com.velmetia.obf.actions;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;

import com.velmetia.diagram.ui.ImageExporter;
import com.velmetia.editor.DiagramEditor;

/**
 * Saves the editor's diagram as an image file chosen by the user.
 */
public class ExportDiagramImageAction extends WorkbenchPartAction {

	public static final String ID = "com.velmetia.diagrams.editor.exportImage"; //$NON-NLS-1$

	public ExportDiagramImageAction(DiagramEditor editor) {
		super(editor);
		setId(ID);
		setText("Export Image..."); //$NON-NLS-1$
	}

	@Override
	protected boolean calculateEnabled() {
		return getWorkbenchPart().getAdapter(GraphicalViewer.class) != null;
	}

	@Override
	public void run() {
		DiagramEditor editor = (DiagramEditor) getWorkbenchPart();
		new ImageExporter().save(editor, (GraphicalViewer) editor.getAdapter(GraphicalViewer.class));
	}
}
