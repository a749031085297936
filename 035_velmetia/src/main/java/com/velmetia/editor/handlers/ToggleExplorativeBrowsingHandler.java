/*
 * Flips the toggle state of the executed command and saves the resulting value as a boolean
 * preference of the diagrams editor plug-in, but only when the active editor adapts to a
 * GraphicalViewer.
 */
package com.velmetia.editor.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

public class ToggleExplorativeBrowsingHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IEditorPart editor = HandlerUtil.getActiveEditor(event);
        // Editors that do not adapt to a GraphicalViewer leave both the command state and the
        // preference unchanged.
        if (editor.getAdapter(GraphicalViewer.class) != null) {
            // toggleCommandState returns the previous state, so negating it gives the state now in
            // effect; for example, a previous false stores true.
            boolean newEnabledValue = !HandlerUtil.toggleCommandState(event.getCommand());
            DiagramsEditorPlugin.getDefault().getPreferenceStore().setValue(
                "com.velmetia.diagrams.editor.ExplorativeBrowsingModifierPreference",
                newEnabledValue);
        }

        return null;
    }

}
