package com.velmetia.obf.workbench;

import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.editor.DiagramEditor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Finds the edit parts that show diagram nodes in their open editors.
 */
public class EditorLookup {

	/**
	 * The edit parts of the given nodes, in their order; a node without an open editor or
	 * without an edit part is left out.
	 */
	public static List<GraphicalEditPart> getEditParts(Collection<? extends DiagramNode> nodes) {
		List<GraphicalEditPart> parts = new ArrayList<GraphicalEditPart>();
		for (DiagramNode node : nodes) {
			DiagramEditor editor = DiagramUtils.getEditorForDiagram(node.getDiagram());
			Object part = editor == null ? null : editor.getGraphicalViewer().getEditPartRegistry().get(node);
			if (part instanceof GraphicalEditPart) {
				parts.add((GraphicalEditPart) part);
			}
		}
		return parts;
	}

	/**
	 * The open editor of the given id on the file in the active page, <code>null</code> if there
	 * is none (or no active page).
	 */
	public static IEditorPart findEditor(IFile file, String editorId) {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null ? null
				: PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (page == null) {
			return null;
		}
		for (IEditorReference reference : page.findEditors(new FileEditorInput(file), editorId,
				IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID)) {
			IEditorPart editor = reference.getEditor(false);
			if (editor != null) {
				return editor;
			}
		}
		return null;
	}
}
