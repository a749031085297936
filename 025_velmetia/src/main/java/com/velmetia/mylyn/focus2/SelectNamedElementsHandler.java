/*
 * After the base selection handling, maps the selected diagram elements to their model elements
 * and selects those that are UML named elements.
 */
package com.velmetia.mylyn.focus2;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.selectionhandlers.AbstractElementSelectionHandler;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.selection.ModelSelectionSupport;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;

/**
 * Handler that selects the named model elements behind the selected diagram
 * elements
 * 
 */
public class SelectNamedElementsHandler extends AbstractElementSelectionHandler {

	@Override
	public void handleSelection(ExecutionEvent event, DiagramEditor diagramEditor) {
		super.handleSelection(event, diagramEditor);
		List<DiagramElement> list = getSelectedElements(event);
		// Non-named or null model elements are dropped; if none remain, selectElements still
		// receives an empty collection, since only the diagram selection is checked for emptiness.
		if (!list.isEmpty()) {
			// LinkedList keeps the diagram selection order.
			Collection<NamedElement> elementsToSelect = new LinkedList<NamedElement>();
			for (DiagramElement diagramElement : list) {
				EObject elem = diagramElement.getModelElement();
				if (elem instanceof NamedElement)
					elementsToSelect.add((NamedElement) elem);
			}

			ModelSelectionSupport.selectElements(elementsToSelect);
		}
	}
}
