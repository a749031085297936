package com.velmetia.diagrams.handlers;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.util.Sized;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.command.RouteConnectionsCommand;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagrams.layout.LayoutPlugin;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;

/**
 * A handler that resets element sizes and maintains valid connection paths.
 *
 */
public class AutoSizeHandler extends AbstractDiagramHandler {
   @Override
   @SuppressWarnings("unchecked")
   public void executeOnEditor(ExecutionEvent event, DiagramEditor editor) {
	   // All resize commands and the optional routing go into one compound, so the whole reset
	   // runs, and undoes, as a single command-stack entry under this label.
	   final CompoundCommand compound = new CompoundCommand(EditorMessages.ResetSizeHandler_0);
	   // Loop through all selected elements and register commands to set their size
	   final List<DiagramObject> elements = this.getSelectedModels(event);
	   for(DiagramObject element : elements) {
		   SetBoundsCommand setBounds = new SetBoundsCommand(element, editor);
		   Sized size = UtilFactory.eINSTANCE.createSized();
		   // Every selected element gets the same size of -1 by -1, whatever its current bounds.
		   size.setWidth(-1);
		   size.setHeight(-1);
		   setBounds.setSize(size);
		   VisualStyle style = element.getStyle();
		   if(style != null) {
			   // The offset is copied only when the element has a style; otherwise the command
			   // keeps whatever offset it already holds.
			   setBounds.setOffset(style.getArrowStyle());
		   }
		   compound.add(setBounds);
	   }
	   // If we have any commands to execute, run them on a command stack
	   if(!compound.isEmpty()) {
		   // Optionally add a command to route the connections of the resized elements
		   if(LayoutPlugin.isAutoLayoutEnabled(editor)) {
			   // Routing is added after every resize command, so the compound routes connections
			   // only once all elements have their new bounds.
			   RouteConnectionsCommand routeConnections = new RouteConnectionsCommand(editor, false);
			   routeConnections.setElements(elements);
			   compound.add(routeConnections);
		   }
		   // This assumes the editor adapts to an EditDomain; a null adapter would fail here.
		   final CommandStack cmdstack = ((EditDomain) editor.getAdapter(EditDomain.class)).getCommandStack();
		   cmdstack.execute(compound);
	   }
   }
}
