/*
 * Creates a child of kind ElementKind.CONNECTION at the bounds of the context menu's creation
 * feedback through the inherited createChild, which also selects it.
 */
package com.velmetia.editor.handlers;

import org.eclipse.core.commands.ExecutionEvent;

import com.velmetia.diagram.ui.ElementKind;
import com.velmetia.obf.tool.ElementCreationTool;

public class CreateEdgeHandler extends AbstractCreationHandler {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object execute(ExecutionEvent event) {
		ElementCreationTool.CreationFeedback selectedItem = getSelectedItem(event);
		return createChild(selectedItem, ElementKind.CONNECTION);
	}
}
