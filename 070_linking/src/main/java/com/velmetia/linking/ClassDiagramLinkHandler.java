package com.velmetia.linking;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;

import com.velmetia.obf.editor.DiagramEditor;
import com.velmetia.obf.link.DiagramLink;
import com.velmetia.obf.link.LinkType;

/**
 * Opens the link's file in the class diagram editor, then selects and reveals the element by its
 * qualified name.
 */
public class ClassDiagramLinkHandler extends LinkHandler {
	
	@Override
	protected boolean isHandled(DiagramLink link) {
		if (link == null || link.getLinkType() != getLinkType()) {
			return false;
		}
		return true;
	}
	
	public LinkType getLinkType() {
		return LinkType.CLASS_DIAGRAM;
	}

	@Override
	protected void openLink(DiagramLink link) {
		IFile file = com.velmetia.obf.linkutil.LinkUtil.getFile(link.getPath());
		try {
			IEditorPart editor = com.velmetia.obf.workbench.WorkbenchAccess
					.getActivePage().openEditor(new FileEditorInput(file),
							"com.velmetia.diagrams.classdiagram.gef.editors.Editor");
			// Selection only happens when the opened part is a DiagramEditor; any other part is
			// just opened.
			if(editor instanceof DiagramEditor){
				DiagramEditor diagramEditor = (DiagramEditor)editor;
				diagramEditor.selectByQualifiedName(link.getElementName());
				diagramEditor.revealSelection();
			}
		} catch (Exception e) {
			// Every opening failure is rethrown unchecked, with the cause kept.
			throw new RuntimeException("", e);
		}
	}
}
