/*
 * Ensures a diagram object has a VisualStyle and returns it as the result; running it on an object
 * that already has one changes nothing.
 */
package com.velmetia.editor.commands;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;

public class FindOrCreateVisualPropertiesCommand extends ElementCommand<VisualStyle> {
	private final DiagramObject element;

	public FindOrCreateVisualPropertiesCommand(DiagramEditor editor, DiagramObject element) {
		super(EditorMessages.FindOrCreateVisualPropertiesCommand_0, editor);
		this.element = element;
	}

	@Override
	public void doExecute() {
		VisualStyle diagramStyle = this.element.getStyle();
		// Return the existing style, or create one if there is none.
		if (diagramStyle == null) {
			diagramStyle = DiagramsFactory.eINSTANCE.createVisualStyle();
			// The new style is attached before it becomes the result, so a second run finds it and
			// creates no other.
			this.element.setStyle(diagramStyle);
		}
		setResult(diagramStyle);
	}

	/**
	 * Returns the diagram object given at construction, not the style.
	 */
	public DiagramObject getTargetElement() {
		return element;
	}
}
