package com.velmetia.diagrams.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.SnapToGeometry;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * A command handler that toggles the snap to geometry functionality for the
 * currently active editor, if it adapts to a graphical viewer.
 * 
 */
public class SnapToGeometryToggleHandler extends AbstractHandler {
   public static final String COMMAND_ID = "com.velmetia.diagrams.editor.toggleSnapToGeometryCommand"; //$NON-NLS-1$
   public Object execute(ExecutionEvent event) throws ExecutionException {
      // Get the currently active editor. This should be a Diagram Editor
      final IEditorPart editor = HandlerUtil.getActiveEditor(event);
      // Adapt to a graphical viewer. If we can, set the SnapToGeometry enabled property to the opposite of what it maintains now
      final Object viewer = editor.getAdapter(GraphicalViewer.class);
      // When the editor has no graphical viewer the command state is left untouched, so the toggle
      // and the viewer property stay in step.
      if(viewer != null) {
         // toggleCommandState returns the state before toggling; if it was false, the command is
         // now checked and snapping is set to true.
         final boolean curState = HandlerUtil.toggleCommandState(event.getCommand());
         ((GraphicalViewer)viewer).setProperty(SnapToGeometry.PROPERTY_SNAP_ENABLED, new Boolean(!curState));
      }
      // The return value should always be null.
      return null;
   }
}
