/*
 * Base for commands that set a text value on a UML element: params carry the target and new text,
 * and subclasses report the value being replaced.
 */
package com.velmetia.obf.commands;

import com.velmetia.umllab.operation.UmlCommand;

import org.eclipse.uml2.uml.Element;

public abstract class TextEditCommand extends UmlCommand<TextEditCommand.TextEditParams> {

	public static class TextEditParams extends UmlCommand.UmlCommandArguments {
		public final Element element;
		public final String newText;

		public TextEditParams(Element element, String newText) {
			this.newText = newText;
			this.element = element;
		}
	}


	public TextEditCommand(String name, TextEditParams params) {
		super(name, params);
	}
	
	/**
	 * Returns the element's present text, before newText is applied.
	 */
	public abstract String getCurrentValue();

}
