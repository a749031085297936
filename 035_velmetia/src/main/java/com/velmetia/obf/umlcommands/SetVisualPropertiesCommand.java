package com.velmetia.obf.umlcommands;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.command.EditorCommand;
import com.velmetia.editor.DiagramEditor;

/**
 * Applies new visual properties to a diagram element.
 */
public class SetVisualPropertiesCommand extends EditorCommand
{
	private final DiagramObject editPart;
	private final VisualStyle properties;

	/**
	 * Set the new properties for the specified <code>editPart</code>.
	 * 
	 * @param context The diagram that contains the element for which to set the new
	 *        visual properties
	 * @param editPart The element for which to set the new properties
	 * @param properties The new visual properties to apply to the element
	 */
	public SetVisualPropertiesCommand(DiagramEditor context,
			DiagramObject editPart, VisualStyle properties)
	{
		// The label is a fixed string marked as not to be translated.
		super("Set visual properties", context); //$NON-NLS-1$
		this.editPart = editPart;
		this.properties = properties;
	}

	/**
	 * execute.
	 */
	public void execute()
	{
		// The given context object itself replaces the element's previous one. No null check is
		// made.
		this.editPart.setStyle(this.properties);
	}
}
