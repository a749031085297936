package com.velmetia.obf.restore;

import com.velmetia.command.EditorCommand;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.editor.DiagramEditor;

import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Gives a diagram element back the style it had when it was recorded (a copy of it, or none);
 * undo puts back the style it had before.
 */
public class RestoreViewCommand extends EditorCommand {

	private final DiagramObject view;

	private final VisualStyle recorded;

	private VisualStyle previous;

	public RestoreViewCommand(DiagramEditor editor, DiagramObject view, VisualStyle recorded) {
		super("Restore View", editor);
		this.view = view;
		this.recorded = recorded;
	}

	@Override
	public void execute() {
		previous = view.getStyle();
		view.setStyle(recorded == null ? null : EcoreUtil.copy(recorded));
	}

	@Override
	public void undo() {
		view.setStyle(previous);
	}
}
