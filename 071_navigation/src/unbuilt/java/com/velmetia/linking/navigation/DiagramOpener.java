package com.velmetia.linking.navigation;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.obf.processing.Handler;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.linking.ResourceUtil;
import com.velmetia.obf.workbench.UmlLabPlugin;

public class DiagramOpener extends Handler {

	@Override
	protected boolean accepts(LinkEnd descriptor) {
		if (descriptor != null && descriptor.getType() == ElementType.DIAGRAM) {
			return true;
		}
		return false;
	}

	@Override
	public ElementType getCategory() {
		return ElementType.DIAGRAM;
	}

	/**
	 * Opens the file in the class diagram editor by its fixed ID, then selects the element by
	 * qualified name and scrolls to it. Selection is skipped if the editor is not a
	 * DiagramEditor.
	 */
	@Override
	protected void perform(LinkEnd descriptor) {
		IFile file = ResourceUtil.getFileForPath(descriptor.getPath());
		try {
			final IEditorPart editor = UmlLabPlugin.getActivePage().openEditor(
					new FileEditorInput(file), "com.velmetia.diagrams.classdiagram.gef.editors.Editor");
			if (editor instanceof DiagramEditor) {
				DiagramEditor diagramEditor = (DiagramEditor) editor;
				diagramEditor.selectByName(descriptor.getFragment());
				com.velmetia.diagram.ui.DiagramUtils.selectEditParts(diagramEditor, diagramEditor.getGraphicalViewer().getSelectedEditParts(), true, true);
			}
		} catch (Exception e) {
			// Any failure is rethrown unchecked with the cause kept.
			throw new RuntimeException("", e);
		}
	}

}
