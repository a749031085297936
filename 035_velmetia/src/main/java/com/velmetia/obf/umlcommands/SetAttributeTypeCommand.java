package com.velmetia.obf.umlcommands;

import com.velmetia.command.EditorCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;

/**
 * Set a new type of an attribute.
 */
public class SetAttributeTypeCommand extends EditorCommand
{

	private final Property attribute;
	private final Type attributeType;

	/**
	 * Create the command.
	 * @param context the uml resolving context
	 * @param attribute the attribute
	 * @param attributeType the new type of the attribute
	 */
	public SetAttributeTypeCommand(DiagramEditor context, Property attribute,
			Type attributeType)
	{
		super(Messages.SetAttributeTypeCommand_0, context);
		// Both arguments are required, so execute can use them without checks.
		if (attribute == null)
		{
			throw new IllegalArgumentException(Messages.SetAttributeTypeCommand_1);
		}
		if (attributeType == null)
		{
			throw new IllegalArgumentException(Messages.SetAttributeTypeCommand_2);
		}
		this.attribute = attribute;
		this.attributeType = attributeType;
	}

	/**
	 * execute.
	 */
	public void execute()
	{
		// Overwrites any previous type of the attribute.
		attribute.setType(attributeType);
	}
}
