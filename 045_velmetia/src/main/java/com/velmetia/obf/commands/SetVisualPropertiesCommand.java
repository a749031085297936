package com.velmetia.obf.commands;

import com.velmetia.diagrams.ConnectionModel;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.basecommands.DomainCommand;

/**
 * Command for setting the ConnectionModel properties of a DiagramElement.
 *
 * @see ConnectionModel
 */
public class SetVisualPropertiesCommand extends DomainCommand {

	private final DiagramElement diagramElement;

	private final ConnectionModel visualProperties;

	/**
	 * Neither argument is checked for null.
	 */
	public SetVisualPropertiesCommand(DiagramEditor domain, DiagramElement diagramElement, ConnectionModel visualProperties) {
		super("Set visual properties", domain);

		this.diagramElement = diagramElement;
		this.visualProperties = visualProperties;
	}

	/**
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	public void execute() {
		// Replaces the element's whole ConnectionModel object rather than copying values into the
		// existing one.
		this.diagramElement.setConnectionModel(visualProperties);
	}

}
