/*
 * Refreshes the active diagram editor by running a RefreshDiagramCommand on its command stack, and
 * ignores editors of any other type. It also implements IElementUpdater to set each toolbar or
 * menu element's icon from that element's parameters.
 */
package com.velmetia.diagrams.handlers;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;

import com.velmetia.command.RefreshDiagramCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.ui.IconUtils;

/**
 * Refreshes the diagram of the active diagram editor.
 * 
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ToolbarActionHandler extends AbstractHandler implements IElementUpdater {

	@Override
	public Object execute(ExecutionEvent event) {
		IEditorPart activeEditor = HandlerUtil.getActiveEditor(event);
		// instanceof also rules out a null active editor.
		if (activeEditor instanceof DiagramEditor) {
			RefreshDiagramCommand rdc = new RefreshDiagramCommand((DiagramEditor) activeEditor);
			// Each DiagramEditor reaching this line must adapt to a CommandStack, because the
			// result is used directly.
			CommandStack commandStack = activeEditor.getAdapter(CommandStack.class);
			commandStack.execute(rdc);
		}
		return null;
	}

	// The workbench calls this for each UI element bound to the command, and the icon is chosen by
	// IconUtils from that element's parameters.
	public void updateElement(UIElement element, Map parameters) {
		element.setIcon(IconUtils.iconFromProperties(parameters));
	}
}
