/*
 * Flips the invoking command's toggle state, but only when the active editor adapts to a graphical
 * viewer, and stores the resulting on/off value as a boolean preference in the diagrams editor
 * plugin's store.
 */
package com.velmetia.diagrams.handlers;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * A command handler that toggles the tentacle modifier preference.
 * 
 */
public class TentacleModifierToggleHandler extends AbstractHandler {
   public Object execute(ExecutionEvent event) throws ExecutionException {
      final IEditorPart editor = HandlerUtil.getActiveEditor(event);
      // Only act if the editor adapts to a graphical viewer
      if(editor.getAdapter(GraphicalViewer.class) != null) {
         // toggleCommandState returns the state from before the flip, so the preference gets its
         // negation; an old state of false stores true.
         final boolean curState = HandlerUtil.toggleCommandState(event.getCommand());
         final IPreferenceStore prefs = DiagramsEditorPlugin.getDefault().getPreferenceStore();
         // Code reading this preference must use this exact literal key.
         prefs.setValue("com.velmetia.diagrams.editor.TentacleModifierPreference", !curState); //$NON-NLS-1$
      }
      return null;
   }
}
