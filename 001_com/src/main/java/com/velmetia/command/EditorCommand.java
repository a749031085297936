package com.velmetia.command;

import org.eclipse.emf.ecore.EObject;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.mapper.DiagramMapper;

/**
 * A specific type of GEF {@link Command} which requires an {@link #editor} to
 * be passed to its constructor and provides convenience methods accessing the
 * {@link #editor}.
 * <p>
 * Sub classes should perform the main work in {@link #execute()} by using
 * {@link #getEditor()}.
 * </p>
 * 
 */
public abstract class EditorCommand extends StatusCommand {

	private final DiagramEditor editor;

	/**
	 * Rejects a null editor with IllegalArgumentException, so getEditor() never returns null in
	 * subclasses.
	 */
	public EditorCommand(String label, DiagramEditor diagramEditor) {
		super(label);
		if (diagramEditor == null) {
			throw new IllegalArgumentException("null parameter: editor"); //$NON-NLS-1$
		}
		this.editor = diagramEditor;
	}

	private DiagramMapper cachedContext;

	/**
	 * Fetched from the editor on first call and kept for the life of this command, so a later
	 * layout change on the editor is not seen here.
	 */
	public DiagramMapper getContext() {
		if (cachedContext == null) {
			cachedContext = editor.getLayout();
		}
		return cachedContext;
	}

	/**
	 * Sets the context that this command works in, in place of the one its editor gives.
	 */
	public void setContext(DiagramMapper context) {
		cachedContext = context;
	}

	protected DiagramEditor getEditor() {
		return editor;
	}

	/**
	 * Runs a nested InsertIntoDiagramCommand directly, outside any command stack, and returns the
	 * element it reports.
	 */
	protected DiagramObject insertIntoDiagram(EObject element) {

		InsertIntoDiagramCommand nested = new InsertIntoDiagramCommand(
				getEditor(), element);
		nested.execute();

		return nested.getElement();
	}

}
