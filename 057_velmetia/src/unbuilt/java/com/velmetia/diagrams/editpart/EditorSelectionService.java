/*
 * Links the workbench to open diagram editors in two directions. It turns a graphical editor's GEF
 * selection into the underlying EMF objects, and it finds or restores the diagram editor that
 * shows a given element in order to select it there. findSelection relies on findGraphicalEditor
 * and toModelSelection. activateEditor searches the active editor first, then other created
 * editors, then restores lazily loaded ones, and hands any match to revealEditor.
 */
package com.velmetia.diagrams.editpart;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.logging.DiagnosticCode;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.selection.EditorSelectionProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class EditorSelectionService implements EditorSelectionProvider {
	/**
	 * Prefers the active editor: if it shows the input but has no GraphicalViewer adapter, null is
	 * returned without checking other editors. Otherwise only editors that already exist are
	 * searched, so an editor for the input that has not been restored yet is not found.
	 */
	private IEditorPart findGraphicalEditor(IEditorInput input) {
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorPart editor = activePage.getActiveEditor();
		if (editor != null && input.equals(editor.getEditorInput())) {
			if (editor.getAdapter(GraphicalViewer.class) != null) {
				return editor;
			}
			return null;
		}

		for (IEditorReference editorRef : activePage.getEditorReferences()) {
			editor = editorRef.getEditor(false);
			if (editor != null) {
				try {
					// If reading a reference's input fails, that editor is skipped.
					if (input.equals(editorRef.getEditorInput())) {
						if (editor.getAdapter(GraphicalViewer.class) != null) {
							return editor;
						}
					}
				} catch (PartInitException e) {
					// ignore...
				}
			}
		}

		return null;
	}

	/**
	 * Returns null when no graphical editor shows the input or its selection is not structured. A
	 * non-null result holds model objects, not edit parts.
	 */
	public IStructuredSelection findSelection(IEditorInput input) {
		IEditorPart editor = findGraphicalEditor(input);
		if (editor == null) {
			return null;
		}

		GraphicalViewer viewer = (GraphicalViewer) editor.getAdapter(GraphicalViewer.class);
		if (viewer == null) {
			return null;
		}

		ISelection selection = viewer.getSelection();
		return selection instanceof IStructuredSelection ? toModelSelection((IStructuredSelection) selection) : null;
	}

	/**
	 * Keeps the EObjects behind DiagramObject edit parts. Other models and null EObjects are dropped
	 * without a log entry, and non-edit-part entries are logged as warnings. The result may be
	 * empty.
	 */
	private IStructuredSelection toModelSelection(IStructuredSelection selection) {
		List<Object> eObjects = new ArrayList<Object>(selection.size());

		for (Object o : selection) {
			if (o instanceof EditPart) {
				Object model = ((EditPart) o).getModel();
				if (model instanceof DiagramObject) {
					EObject eObject = ((DiagramObject) model).getModelElement();
					if (eObject != null) {
						eObjects.add(eObject);
					}
				}
			} else {
				String message = String.format("EditPart required, got a '%s' (type '%s') instead.", o, o != null ? o.getClass()
						: "<null>");
				StatusLog.getInstance().log(DiagnosticCode.LogLevel.WARNING, message);
			}
		}

		return new StructuredSelection(eObjects);
	}

	public void activateEditor(IWorkbenchPage page, IStructuredSelection structuredSelection) {
		// Only the first element decides which editor matches, but the whole selection is then
		// selected in that editor.
		Object selectedElement = structuredSelection.getFirstElement();

		// Check if the active editor already contains the selected element.
		IEditorPart activeEditor = page.getActiveEditor();
		if (activeEditor instanceof DiagramEditor) {
			DiagramEditor diagramEditor = (DiagramEditor) activeEditor;
			if (DiagramUtils.isDisplayedFor(diagramEditor, selectedElement)) {
				// This editor is already active, so the selection is applied without reopening it.
				revealEditor(diagramEditor, structuredSelection, false);
				return;
			}
		}

		// Check if an opened editor already contains the selected element.
		IEditorReference[] editorReferences = page.getEditorReferences();
		boolean openLazyEditors = false;
		for (IEditorReference reference : editorReferences) {
			final String id = reference.getId();
			IWorkbenchPart editor = reference.getPart(false);
			if (editor == null) {
				// An unrestored reference has no part yet. It is only restored in the second pass,
				// and only when no existing editor matched.
				openLazyEditors = true;
				continue; // will be handled below
			}

			if (editor != activeEditor && editor instanceof DiagramEditor) {
				DiagramEditor diagramEditor = (DiagramEditor) editor;
				if (DiagramUtils.isDisplayedFor(diagramEditor, selectedElement)) {
					revealEditor(diagramEditor, structuredSelection, true);
					return;
				}
			}
		}

		if (openLazyEditors) {
			// If we have not found an opened editor try again and force that
			// editors are materialized (restored).
			for (IEditorReference reference : editorReferences) {
				final String id = reference.getId();
				IWorkbenchPart editor = reference.getPart(false);
				if (editor == null) {
					// Passing true materializes the editor so it can be checked; restored editors
					// that do not show the element stay restored.
					editor = reference.getPart(true);
				} else {
					continue; // already handled above
				}
				if (editor instanceof DiagramEditor) {
					DiagramEditor diagramEditor = (DiagramEditor) editor;
					if (DiagramUtils.isDisplayedFor(diagramEditor, selectedElement)) {
						revealEditor(diagramEditor, structuredSelection, true);
						return;
					}
				}
			}
			// If no editor anywhere shows the element, the page is left unchanged.
			return;
		}

		return;
	}

	private void revealEditor(DiagramEditor diagramEditor, IStructuredSelection structuredSelection, boolean activate) {
		List<?> elements = structuredSelection.toList();
		// Elements are selected first. When activate is set, the editor is then reopened on its
		// own input and ID, which brings that existing editor to the front.
		DiagramUtils.selectElements(diagramEditor, elements, true, true);
		if (activate) {
			try {
				diagramEditor.getSite().getPage().openEditor(diagramEditor.getEditorInput(), diagramEditor.getID(), true);
			} catch (PartInitException e) {
				// ignore
			}
		}
	}

	public void selectInEditor(IEditorPart editor, IStructuredSelection structuredSelection) {
		// Only DiagramEditors are handled; any other editor is left untouched.
		if (editor instanceof DiagramEditor) {
			DiagramEditor diagramEditor = (DiagramEditor) editor;
			List<?> elements = structuredSelection.toList();
			DiagramUtils.selectElements(diagramEditor, elements, true, true);
		}

		return;
	}

}
