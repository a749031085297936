package com.velmetia.editor.handlers;

import com.velmetia.obf.diagram.ElementTypeIcons;

import org.eclipse.core.commands.ExecutionEvent;

/**
 * Handler performing the right action when the corresponding action in the
 * menu is selected.
 */
public class RefreshActionHandler extends AbstractCreationHandler {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.commands.IHandler#execute(ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) {
		// Creates a child of the selected item with componentIcon. The sibling handlers differ
		// only in this constant.
		return createChild(getSelectedItem(event), ElementTypeIcons.componentIcon);
	}

}
