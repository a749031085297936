/*
 * Static helpers find DiagramEditor instances in the Eclipse workbench's active window and page,
 * and map diagram objects to their GEF graphical edit parts. Both editor lookups walk window, then
 * page, and return null as soon as either is missing.
 */
package com.velmetia.diagram.editorutil;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.util.AdapterUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class DiagramEditorUtil {
	
		
	/**
	 * Null when there is no active window, no active page, or the active editor is not an
	 * DiagramEditor.
	 */
	public static DiagramEditor getActiveDiagramEditor(){
		IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (workbenchWindow == null) return null;
		IWorkbenchPage workbenchPage = workbenchWindow.getActivePage();
		if (workbenchPage == null) return null;
		IEditorPart editorPart = workbenchPage.getActiveEditor();
		// A page with no active editor gives a null part, which fails instanceof, so that case
		// also returns null.
		if (editorPart instanceof DiagramEditor )
			return (DiagramEditor) editorPart;
		return null;
	}

	/**
	 * Returns null rather than an empty list when no window or page is active, so callers must
	 * check before iterating; only editors of the active page are scanned.
	 */
	public static List<DiagramEditor> getOpenDiagramEditors(){
		IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (workbenchWindow == null) return null;
		IWorkbenchPage workbenchPage = workbenchWindow.getActivePage();
		if (workbenchPage == null) return null;
		List<DiagramEditor> ret = new ArrayList<DiagramEditor>();
		for (IEditorReference eRef : workbenchPage.getEditorReferences()) {
			// only editors that are already instantiated; do not restore lazy ones
			IEditorPart editorPart = eRef.getEditor(false);
			if (editorPart instanceof DiagramEditor) ret.add((DiagramEditor) editorPart);
		}
		return ret;
	}
		
	public static List<GraphicalEditPart> toGraphicalEditParts(
			List<DiagramObject> diagramElements){
		List<GraphicalEditPart> ret = new LinkedList<GraphicalEditPart>();
		for (DiagramObject diagramElement2 : diagramElements) {
			// Objects that do not adapt are skipped and input order is kept, so three objects with
			// one lacking an edit part yield a two-element list.
			GraphicalEditPart gEditPart = AdapterUtil.adapt(diagramElement2, GraphicalEditPart.class);
			if (gEditPart != null) ret.add(gEditPart);
		}
		return ret;
	}
}
