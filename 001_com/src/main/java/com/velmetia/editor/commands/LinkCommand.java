/*
 * Connection command whose created-object type is an ElementKind, as used by the dependency and
 * usage commands.
 */
package com.velmetia.editor.commands;

import com.velmetia.diagram.ui.ElementKind;
import com.velmetia.editor.DiagramEditor;

public abstract class LinkCommand<T> extends ConnectionCommand<T, ElementKind>{

	public LinkCommand(String name, DiagramEditor editor, ElementKind typeKind) {
		super(name, editor, typeKind);
	}
}
