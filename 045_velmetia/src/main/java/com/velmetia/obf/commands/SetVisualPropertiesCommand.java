package com.velmetia.obf.commands;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.command.EditorCommand;

/**
 * Command for setting the VisualStyle properties of a DiagramObject.
 *
 * @see VisualStyle
 */
public class SetVisualPropertiesCommand extends EditorCommand {

	private final DiagramObject diagramElement;

	private final VisualStyle visualProperties;

	/**
	 * Neither argument is checked for null.
	 */
	public SetVisualPropertiesCommand(DiagramEditor domain, DiagramObject diagramElement, VisualStyle visualProperties) {
		super("Set visual properties", domain);

		this.diagramElement = diagramElement;
		this.visualProperties = visualProperties;
	}

	/**
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	public void execute() {
		// Replaces the element's whole VisualStyle object rather than copying values into the
		// existing one.
		this.diagramElement.setStyle(visualProperties);
	}

}
