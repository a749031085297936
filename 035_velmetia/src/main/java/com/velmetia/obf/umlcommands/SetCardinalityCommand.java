package com.velmetia.obf.umlcommands;

import com.velmetia.command.EditorCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.logging.UmlLabLogger;

import org.eclipse.gef.EditPart;
import org.eclipse.uml2.uml.Property;

/**
 * Sets the lower and upper bound of an attribute.
 */
public class SetCardinalityCommand extends EditorCommand
{
	/**
	 * Set only by the edit part constructor; used to choose and fill the error message.
	 */
	private EditPart editPart;
	private Property attribute;
	private final int lower;
	private final int upper;

	/**
	 * Set a new cardinality for the given attribute.
	 * 
	 * @param context the uml resolving context
	 * @param attribute the attribute to change
	 * @param lower the new lower bound
	 * @param upper the new upper bound
	 */
	public SetCardinalityCommand(DiagramEditor context,
			Property attribute, int lower, int upper)
	{
		super(Messages.SetCardinalityCommand_0, context);
		this.attribute = attribute;
		this.lower = lower;
		this.upper = upper;
	}

	/**
	 * Set a new cardinality for the attribute that is resolved
	 * from attributeEditpart.
	 * 
	 * @param context the uml resolving context
	 * @param attributeEditpart the attribute to change
	 * @param lower the new lower bound
	 * @param upper the new upper bound
	 */
	public SetCardinalityCommand(DiagramEditor context,
			EditPart attributeEditpart, int lower, int upper)
	{
		super(Messages.SetCardinalityCommand_0, context);
		this.editPart = attributeEditpart;
		// Resolved once at construction, not at execution. The attribute stays null when the edit
		// part does not resolve.
		this.attribute = (Property) getContext().getElementFor(editPart.getModel());
		this.lower = lower;
		this.upper = upper;
	}

	/**
	 * @see org.eclipse.emf.common.command.Command#execute()
	 */
	public void execute()
	{
		// An unresolved attribute is logged rather than thrown. The message depends on which
		// constructor was used.
		if (attribute != null)
		{
			// Both bounds are written unchanged, lower first.
			attribute.setLower(lower);
			attribute.setUpper(upper);
		}
		else
		{
			if (editPart != null)
			{
				UmlLabLogger.getInstance().log(Messages.SetCardinalityCommand_2,
						new RuntimeException(), new Object[] { editPart });
			}
			else
			{
				UmlLabLogger.getInstance().log(Messages.SetCardinalityCommand_3,
						new IllegalArgumentException(),
						new Object[] {});
			}
		}
	}
}
