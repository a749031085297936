package com.velmetia.appearance;

import com.velmetia.diagrams.ChildModel;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.obf.operations.Commands;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ISelection;

/**
 * Appearance controls rely upon a host to provide the selection.
 */
public interface AppearanceHost
{
   /**
    * Returns the list of selected elements to apply the requested changes to.
    */
   public List<ChildModel> getSelectedElements();

   /**
    * Returns the diagram editor.
    */
   public DiagramEditor getDiagramEditor();

   /**
    * Returns the current selection.
    */
   public ISelection getSelection();

   /**
    * Executes a list of commands.
    * 
    * @param label
    * @param commands
    */
   public IStatus executeCommands(String label, List<Commands.Command2> commands);

   /**
    * Executes the given command.
    * 
    * @param label
    * @param command
    */
   public IStatus executeCommand(String label, Commands.Command2 command);
}
