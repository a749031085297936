/*
 * Selects edit parts in the editor through DiagramUtils. The collection is either given up front
 * or, when this command acts as a result listener, is the single element an operation result
 * delivers.
 */
package com.velmetia.command;

import java.util.Collection;
import java.util.Collections;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagram.ui.DiagramUtils;

/**
 * Replaces the current selection by the given list of children.
 * 
 */
public class SelectVisualElementCommand extends ResultAwareCommand {

	private Collection<?> selection;
	private final boolean setFocus;
	private final boolean revealElement;

	public SelectVisualElementCommand(DiagramEditor editor) {
		// The default constructor starts with an empty selection, with focus and reveal both on.
		this(editor, Collections.emptyList(), true, true);
	}

	public SelectVisualElementCommand(DiagramEditor editor,
			Collection<?> selection, boolean setFocus, boolean revealElement) {
		super(EditorMessages.SelectVisualElementCommand_0, editor);
		this.selection = selection;
		this.setFocus = setFocus;
		this.revealElement = revealElement;
	}

	@Override
	public void execute() {
		// A null selection makes execute do nothing.
		if (selection != null)
		DiagramUtils.selectEditParts(getEditor(),
				selection, setFocus, revealElement);
	}

	@Override
	protected void executeWithResult(ExecutionResult<?> result) {
		// Unlike the parent, a result without an element is ignored quietly rather than throwing.
		if (result.getElement() != null) {
			selection = Collections.singleton(result.getElement());
			execute();
		}
	}
}
