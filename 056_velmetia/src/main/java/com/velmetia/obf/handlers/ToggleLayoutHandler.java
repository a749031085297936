/*
 * Command handler that flips the toggle state of the auto-layout command and passes the new state
 * to LayoutPlugin for the active editor.
 */
package com.velmetia.obf.handlers;

import com.velmetia.diagrams.layout.LayoutPlugin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class ToggleLayoutHandler extends AbstractHandler {

	/**
	 * The command id of this handler.
	 */
	public static final String TOGGLE_COMMAND_ID = 
			"com.velmetia.diagrams.layout.toggleEnableLayoutCommand"; //$NON-NLS-1$
		
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IEditorPart editorPart = HandlerUtil.getActiveEditor(event);
		
		// toggleCommandState returns the old value, so negating it gives the new one: a state of
		// false becomes true and enables auto layout.
		boolean autoLayout = HandlerUtil.toggleCommandState(event.getCommand());
		LayoutPlugin.setAutoLayoutEnabled(editorPart, !autoLayout);
		
		return null;
	}		
}
