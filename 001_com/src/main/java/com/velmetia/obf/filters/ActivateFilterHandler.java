package com.velmetia.obf.filters;

import com.velmetia.command.EditorCommand;
import com.velmetia.command.RefreshDiagramCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.handlers.AbstractDiagramHandler;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Toggles the state of a diagram filter.
 */
public class ActivateFilterHandler extends AbstractDiagramHandler {
  
  /** The parameter ID */
  private static final String PARAMETER_ID = "com.velmetia.diagrams.editor.gef.activatefilter.param1";
  
  
  //================= Impl: AbstractDiagramHandler

  
  @Override
  public void executeOnEditor(ExecutionEvent event, DiagramEditor editor) throws ExecutionException {
    // Read the ID
    String filterId = event.getParameter(PARAMETER_ID);
    // Without the parameter nothing is toggled and the command state is left as it was.
    if(filterId == null) {
      // No filter ID given
      return;
    }
    
    // Read the command and it's name
    Command command = event.getCommand();
    
    // Compose the command name
    String name;
    // The command name labels both the compound and its step; an undefined command falls back to a
    // fixed label.
    try {
      name = command.getName();
    } catch(NotDefinedException e) {
      name = "(De-)Activate Filter";
    }
//    Filter Toggle Command
    // Get the associated filter
    final FilterManager filters = (FilterManager)editor.getAdapter(FilterManager.class);
    
    // Read the active state and flip it for handling
    final boolean active = HandlerUtil.toggleCommandState(command);
    
    // Try to execute the filter change
    CommandStack stack = (CommandStack)editor.getAdapter(CommandStack.class);
    // The filter change and the refresh are executed as one entry on the command stack.
    CompoundCommand compound = new CompoundCommand(name);
//    Activate/Deactivate the filter

    compound.add(new EditorCommand(name, editor) {
      @Override
      public void execute() {
        // Enable or disable
        if(active) {
          // toggleCommandState returns the value before the toggle, so true means the filter was
          // on and is now switched off.
          filters.deactivateFilter(filterId);
        } else {
          filters.activateFilter(filterId);
        }
      }
    });
    // Refresh the diagram
    compound.add(new RefreshDiagramCommand(editor));


//  Add to the Stack    
    stack.execute(compound);
  }
}
