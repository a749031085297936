package com.velmetia.obf.umlcommands;

import com.velmetia.command.EditorCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.VisibilityKind;

/**
 * Sets the visibility of a named element.
 */
public class SetVisibilityCommand extends EditorCommand
{
	private VisibilityKind visibility;
	private NamedElement element;

	/**
	 * Set the visibility of the model element
	 * <code>elementEditpart</code> to <code>visibility</code>
	 * 
	 * @param context the uml modifying context
	 * @param elementEditpart the element to change
	 * @param visibility the visibility
	 */
	public SetVisibilityCommand(DiagramEditor context, NamedElement elementEditpart,
			VisibilityKind visibility)
	{
		super(Messages.SetVisibilityCommand_0, context);
		// The element argument is the NamedElement itself. Both arguments are required, so execute
		// needs no checks.
		if (elementEditpart == null)
		{
			throw new IllegalArgumentException(Messages.SetVisibilityCommand_1);
		}
		if (visibility == null)
		{
			throw new IllegalArgumentException(Messages.SetVisibilityCommand_2);
		}
		this.element = elementEditpart;
		this.visibility = visibility;
	}

	/**
	 * execute.
	 */
	public void execute()
	{
		// Overwrites any previous visibility of the element.
		element.setVisibility(visibility);
	}
}
