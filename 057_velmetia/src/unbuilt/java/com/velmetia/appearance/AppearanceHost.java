package com.velmetia.appearance;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.umllab.operation.UmlCommand;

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
   public List<DiagramObject> getSelectedElements();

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
   public IStatus executeCommands(String label, List<UmlCommand.Command2> commands);

   /**
    * Executes the given command.
    * 
    * @param label
    * @param command
    */
   public IStatus executeCommand(String label, UmlCommand.Command2 command);
}
