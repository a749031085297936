package com.velmetia.obf.focus;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.mylyn.focus2.AbstractFocusHandler;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Refocuses the active diagram and keeps the model elements of the diagram selection the handler
 * ran on, as the elements to select afterwards.
 */
public class BaseFocusHandler extends AbstractFocusHandler {

	private Collection<EObject> elementsToSelect;

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		elementsToSelect = new ArrayList<EObject>();
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		if (selection instanceof IStructuredSelection) {
			for (Object selected : ((IStructuredSelection) selection).toList()) {
				Object model = selected instanceof EditPart ? ((EditPart) selected).getModel() : null;
				if (model instanceof DiagramObject && ((DiagramObject) model).getModelElement() != null)
					elementsToSelect.add(((DiagramObject) model).getModelElement());
			}
		}
		refreshDiagram();
		return null;
	}

	/**
	 * @return the model elements behind the diagram selection of the last run, or null before any run
	 */
	protected Collection<EObject> getElementsToSelect() {
		return elementsToSelect;
	}
}
