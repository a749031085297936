/*
 * Fixes the created-object type of AbstractCommand2 to ElementKind and passes each of its three
 * constructor forms straight through.
 */
package com.velmetia.editor.commands;

import com.velmetia.diagram.ui.ElementKind;
import com.velmetia.editor.DiagramEditor;

import org.eclipse.emf.ecore.EObject;

public abstract class ElementCommand<T> extends AbstractCommand2<T, ElementKind> {
	public ElementCommand(String name, DiagramEditor editor) {
		// Without a kind, the command's kind is null and its model object is the editor's resolved
		// diagram.
		super(name, editor);
	}

	public ElementCommand(String name, DiagramEditor editor, ElementKind typeKind, EObject modelObject) {
		super(name, editor, typeKind, modelObject);
	}

	public ElementCommand(String name, DiagramEditor editor, ElementKind typeKind) {
		super(name, editor, typeKind);
	}
}
