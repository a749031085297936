package com.velmetia.appearance;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.operations.Operation2.Command2;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ISelection;

/**
 * What sections need from the property tab: the current selection, its elements, the editor and
 * command execution.
 */
public interface AppearanceContext {
	List<DiagramElement> getSelectedElements();

	DiagramEditor getDiagramEditor();

	ISelection getSelection();

	IStatus executeCommands(String commandName, List<Command2> commands);

	IStatus executeCommand(String commandName, Command2 command);
}
