/*
 * Creates a child of the package icon kind at the bounds of the context menu's creation feedback
 * through the inherited createChild.
 */
package com.velmetia.editor.handlers;

import org.eclipse.core.commands.ExecutionEvent;

import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.obf.tool.ElementCreationTool;

public class CreateLabelHandler extends AbstractCreationHandler {
    /**
     * {@inheritDoc}
     */
    @Override
    public Object execute(ExecutionEvent event) {
        ElementCreationTool.CreationFeedback selectedItem = getSelectedItem(event);
        return createChild(selectedItem, ElementTypeIcons.packageIcon);
    }
}
