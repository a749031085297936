package com.velmetia.obf.umlcommands;

import com.velmetia.command.EditorCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;

import java.util.Collections;
import java.util.List;

import org.eclipse.uml2.uml.Element;

/**
 * Removes a child element from a list of elements.
 */
public class OrphanChildCommand extends EditorCommand
{
	protected Element child;

	/**
	 * Command
	 * @param context DiagramEditor
	 * @param elements List
	 * @param child Element
	 */
	public OrphanChildCommand(DiagramEditor context, List<? extends Element> elements, Element child)
	{
		super(Messages.OrphanChildCommand_0, context);
		// The given list is changed in place by execute.
		if (elements == null)
		{
			throw new IllegalArgumentException(Messages.OrphanChildCommand_1);
		}
		this.elements = elements;
		if (child == null)
		{
			throw new IllegalArgumentException(Messages.OrphanChildCommand_2);
		}
		this.child = child;
	}

	/**
	 * The initializer runs before the constructor body, and the constructor always assigns a value
	 * or throws. This default is therefore never kept.
	 */
	protected List<?> elements = Collections.EMPTY_LIST;

	/**
	 * execute.
	 */
	public void execute()
	{
		// A child not in the list makes execute a no-op.
		if (elements.contains(child))
		{
			elements.remove(child);
		}
	}
}
