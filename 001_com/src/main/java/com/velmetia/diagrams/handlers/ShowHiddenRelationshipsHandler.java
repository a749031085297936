package com.velmetia.diagrams.handlers;

import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.command.SetVisibilityCommand;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.editor.DiagramEditor;

import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * A command handler that shows relationships for all selected elements, if possible.
 * Note that this only works for nodes, and we don't filter the selection.
 * 
 */
public class ShowHiddenRelationshipsHandler extends AbstractHandler {
   public Object execute(ExecutionEvent event) {
      // Find the currently active editor. If it isn't a Diagram Editor, stop.
      final IEditorPart editor = HandlerUtil.getActiveEditor(event);
      // Any other active editor, including none, makes this a no-op.
      if(!(editor instanceof DiagramEditor)) {
         return null;
      }
      // Register changes for all related connections for all of the selections
      final CompoundCommand compound = new CompoundCommand();
      // Find the current selections and stop if they aren't in a structured list
      final DiagramEditor diagEditor = (DiagramEditor)editor;
      final ISelection sel = HandlerUtil.getCurrentSelection(event);
      // A selection that is not structured collects nothing and executes nothing.
      if(sel instanceof IStructuredSelection) {
         final IStructuredSelection structSel = (IStructuredSelection)sel;
         final Iterator iter = structSel.iterator();
         while(iter.hasNext()) {
            final Object o = iter.next();
            // Entries that are not edit parts, and parts whose model is not a DiagramNode, are
            // skipped without notice.
            if(o instanceof EditPart) {
               final Object selected = ((EditPart)o).getModel();
               if(selected instanceof DiagramNode) {
                  // Find everything related to this node and add those connections
                  for(EdgeElement ce : DiagramUtils.findRelatedDiagramElements(diagEditor, (DiagramNode)((EditPart)o).getModel(), false)) {
                     // Passes false here, while HiddenRelationshipsTester calls
                     // findRelatedDiagramElements with true.
                     final SetVisibilityCommand setVisible = new SetVisibilityCommand(diagEditor, ce, false);
                     compound.add(setVisible);
                  }
               }
            }
         }
         // If we can execute the command, and it has commands to execute, do so
         final CommandStack stack = (CommandStack)diagEditor.getAdapter(CommandStack.class);
         // Nothing runs when the editor has no CommandStack adapter or no related edge was found.
         if(stack != null && !compound.isEmpty()) {
            stack.execute(compound);
         }
      }
      return null;
   }
}
