package com.velmetia.obf.umlcommands;

import com.velmetia.command.StatusCommand;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.PackageableElement;

/**
 * Creates an element import of a packageable element in a namespace.
 */
public class CreateElementImportCommand extends StatusCommand
{
	private final PackageableElement element;
	private final Namespace namespace;

	/**
	 * Command
	 * @param namespace Namespace
	 * @param element PackageableElement
	 */
	public CreateElementImportCommand(Namespace namespace, PackageableElement element)
	{
		// The command label is the one defined for adding metaclass references.
		super(Messages.AddMetaclassReferenceCommand_0);
		this.namespace = namespace;
		this.element = element;
	}

	/**
	 * execute.
	 */
	public void execute()
	{
		// Creates a new import on each execution; an existing import of the same element is not
		// looked for.
		this.namespace.createElementImport(element);
	}
}
