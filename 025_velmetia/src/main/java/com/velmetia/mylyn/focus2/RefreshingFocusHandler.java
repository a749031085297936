/*
 * Runs the base focus handler, then selects in the model whatever elements it reports, returning
 * the base result unchanged.
 */
package com.velmetia.mylyn.focus2;

import com.velmetia.obf.focus.BaseFocusHandler;
import com.velmetia.obf.selection.ModelSelectionSupport;

import java.util.Collection;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class RefreshingFocusHandler extends BaseFocusHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Object result = super.execute(event);
		Collection elementsToSelect = getElementsToSelect();
		// Null or empty results skip the selection call.
		if (elementsToSelect != null && !elementsToSelect.isEmpty()) {
			ModelSelectionSupport.selectElements(elementsToSelect);
		}
		return result;
	}
}
