package com.velmetia.diagrams.editor;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.editor.DiagramEditor;
import org.eclipse.ui.navigator.ILinkHelper;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.LogMessage;
import com.velmetia.diagram.ui.DiagramUtils;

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

/**
 * Helps find a specific {@link GraphicalViewer} among the opened editors.
 */
public class DiagramSelectionHelper implements ILinkHelper {

	/**
	 * Only an editor that adapts to GraphicalViewer counts. If the active editor has the input but
	 * no viewer, null is returned without searching other editors.
	 */
	private IEditorPart findEditor(IEditorInput input) {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorPart editor = page.getActiveEditor();
		if ((editor != null) && input.equals(editor.getEditorInput())) {
			if (editor.getAdapter(GraphicalViewer.class) != null) {
				return editor;
			}
			return null;
		}
		for (IEditorReference editorRef : page.getEditorReferences()) {
			// Editors that are not restored yet are skipped rather than instantiated.
			editor = editorRef.getEditor(false);
			if (editor == null) {
				continue;
			}
			try {
				if (!input.equals(editorRef.getEditorInput())) {
					continue;
				}
				if (editor.getAdapter(GraphicalViewer.class) != null) {
					return editor;
				}
			} catch (PartInitException e) {
				/* ignore this editor reference */
			}
		}
		return null;
	}

	/**
	 * Returns null when no matching editor, viewer or structured selection exists.
	 */
	public IStructuredSelection findSelection(IEditorInput input) {
		IEditorPart editor = findEditor(input);
		if (editor == null) {
			return null;
		}
		GraphicalViewer viewer = editor.getAdapter(GraphicalViewer.class);
		if (viewer == null) {
			return null;
		}
		ISelection selection = viewer.getSelection();
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection gef_selection = (IStructuredSelection) selection;
			return toModelSelection(gef_selection);
		}
		return null;
	}

	/** Make a model selection from an GEF selection */
	private IStructuredSelection toModelSelection(IStructuredSelection gef_selection) {
		// Edit parts whose model is not a DiagramObject, or has no model element, are dropped
		// silently. The result may be empty.
		List<Object> mappedSelection = new ArrayList<Object>(gef_selection.size());
		for (Object item : gef_selection) {
			if (item instanceof EditPart) {
				EditPart ep = (EditPart) item;
				Object model = ep.getModel();
				if (model instanceof DiagramObject) {
					DiagramObject el = (DiagramObject) model;
					EObject modelElement = el.getModelElement();
					if (modelElement != null) {
						mappedSelection.add(modelElement);
					}
				}
			} else {
				// Not an edit part: report it.
				String errMsg = String.format(
						"EditPart required, got a '%s' (type '%s') instead.", item,
						item != null ? item.getClass() : "<null>");
				StatusLog.getInstance().log3(LogMessage.Severity.WARNING, errMsg);
				continue;
			}
		}

		return new StructuredSelection(mappedSelection);
	}

	/**
	 * Reveals the selection in a diagram editor that displays its first element,
	 * preferring the active editor.
	 * @param page The workbench page
	 * @param selection A structured selection
	 */
	public void activateEditor(final IWorkbenchPage page, final IStructuredSelection selection) {
		// Only the first selected element decides which editor is used.
		Object selectedElement = selection.getFirstElement();
		IEditorPart activeEditor = page.getActiveEditor();

		if (activeEditor instanceof DiagramEditor) {
			DiagramEditor editor = (DiagramEditor) activeEditor;
			if (DiagramUtils.isDisplayedFor(editor, selectedElement)) {
				revealEditor(editor, selection, false); // already activated
				return;
			}
		}

		// Set when an editor reference has not been restored yet; such editors are
		// only checked if no restored editor matches.
		boolean activateExistingEditor = false;

		IEditorReference[] editorRefs = page.getEditorReferences();
		for (IEditorReference editorRef : editorRefs) {
			editorRef.getId();
			IWorkbenchPart part = editorRef.getPart(false);
			if (part == null) {
				activateExistingEditor = true;
			} else if (part != activeEditor && part instanceof DiagramEditor) {
				DiagramEditor editor = (DiagramEditor) part;
				if (DiagramUtils.isDisplayedFor(editor, selectedElement)) {
					// Activate the editor
					revealEditor(editor, selection, true);
					return;
				}
			}
		}

		// No restored editor shows the selected element; restore the remaining ones and check them.
		if (activateExistingEditor) {
			// Second pass, used only when some references were unrestored. getPart(true) restores
			// them one by one until a match is found. Editors restored without a match stay open.
			for (IEditorReference editorRef : editorRefs) {
				editorRef.getId();
				IWorkbenchPart part = editorRef.getPart(false);

				if (part == null) {
					part = editorRef.getPart(true);

					if (part instanceof DiagramEditor) {
						DiagramEditor editor = (DiagramEditor) part;
						if (DiagramUtils.isDisplayedFor(editor, selectedElement)) {
							// Activate the editor
							revealEditor(editor, selection, true);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Selects the given elements in the diagram editor and, if requested, activates the editor.
	 */
	private void revealEditor(final DiagramEditor diagramEditor,
			final IStructuredSelection selection, boolean mustActivate) {
		// Select the elements
		DiagramUtils.selectEditParts(diagramEditor, selection.toList(), true, true);
		if (mustActivate) {
			try {
				// Opening with the editor's own input and ID brings the existing editor to the
				// front and activates it.
				diagramEditor.getSite().getPage().openEditor(diagramEditor.getEditorInput(),
						diagramEditor.getID(), true);
			} catch (PartInitException pie) {
				// the editor cannot be activated; ignore
			}
		}
	}

	/**
	 * Only selects; editors that are not DiagramEditors are ignored and nothing is activated.
	 */
	public void refreshEditor(final IEditorPart editor,
			final IStructuredSelection selection) {
		if (editor instanceof DiagramEditor) {
			DiagramUtils.selectEditParts((DiagramEditor) editor, selection.toList(), true, true);
		}
	}
}
