/*
 * Opens DIAGRAM links in the class diagram editor and selects the linked element there. accepts
 * filters on the type that getCategory returns. perform resolves the link path to a workspace
 * file, opens it with a fixed editor id, and then selects the element named by the link's
 * fragment.
 */
package com.velmetia.linking;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;

import com.velmetia.obf.processing.Handler;
import com.velmetia.editor.DiagramEditor;

public class ClassDiagramLinkHandler extends Handler {
	
	@Override
	protected boolean accepts(LinkEnd link) {
		// A null link or a link of any other type is refused, so perform only sees DIAGRAM links.
		if (link == null || link.getType() != getCategory()) {
			return false;
		}
		return true;
	}
	
	public ElementType getCategory() {
		return ElementType.DIAGRAM;
	}

	@Override
	protected void perform(LinkEnd link) {
		IFile file = com.velmetia.obf.linking.ResourceUtil.getFileForPath(link.getPath());
		try {
			IEditorPart editor = com.velmetia.obf.workbench.UmlLabPlugin
					.getActivePage().openEditor(new FileEditorInput(file),
							"com.velmetia.diagrams.classdiagram.gef.editors.Editor");
			// Only a DiagramEditor can select by name; any other editor is left open without a
			// selection.
			if(editor instanceof DiagramEditor){
				DiagramEditor diagramEditor = (DiagramEditor)editor;
				diagramEditor.selectByName(link.getFragment());
				// Reads the selected edit parts back from the viewer, so this step depends on
				// selectByName running first.
				com.velmetia.diagram.ui.DiagramUtils.selectEditParts(diagramEditor, diagramEditor.getGraphicalViewer().getSelectedEditParts(), true, true);
			}
		} catch (Exception e) {
			// Any failure while opening or selecting is rethrown unchecked, with the original as
			// its cause.
			throw new RuntimeException("", e);
		}
	}
}
