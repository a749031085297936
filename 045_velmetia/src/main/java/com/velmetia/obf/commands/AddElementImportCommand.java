package com.velmetia.obf.commands;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.command.StatusCommand;

import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.PackageableElement;

/**
 * Adds an element import of the given element to the owner namespace.
 */
public class AddElementImportCommand extends StatusCommand {

	private final PackageableElement element;

	private final Namespace owner;

	public AddElementImportCommand(Namespace owner, PackageableElement element) {
		// Shares its undo label with AddMetaclassReferenceCommand.
		super(Messages.AddMetaclassReferenceCommand_0);
		this.owner = owner;
		this.element = element;
	}

	/**
	 * Executes the command.
	 * 
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	public void execute() {
		// FIXME Check first whether such an import already exists
		owner.createElementImport(element);
	}
}
