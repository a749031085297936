/*
 * Lets an appearance section read the current selection and editor and run named batches of
 * commands without depending on the property page; AppearancePropertySection implements it.
 */
package com.velmetia.appearance;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ISelection;

public interface AppearanceContext {
	List<DiagramObject> getSelectedElements();

	DiagramEditor getDiagramEditor();

	ISelection getSelection();

	IStatus executeCommands(String commandName, List<UmlCommandArguments> commands);

	IStatus executeCommand(String commandName, UmlCommandArguments command);
}
