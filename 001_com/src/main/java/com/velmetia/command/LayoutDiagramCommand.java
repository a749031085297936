package com.velmetia.command;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.history.CommandHistory;
import com.velmetia.obf.layout.LayoutRequest;

/**
 * {@link Command} which triggers the layout of the diagram in the editor.
 */
public class LayoutDiagramCommand extends EditorCommand {

	private final LayoutRequest layout;

	public LayoutDiagramCommand(DiagramEditor editor,
			LayoutRequest layout) {
		super("Layout Diagram", editor);
		this.layout = layout;
	}

	/**
	 * Hands the whole layout to CommandHistory; this class keeps no state of its own for undo.
	 */
	@Override
	public void execute() {
		CommandHistory.applyLayout(getEditor(), layout);
	}

}
