/*
 * Keeps a list of the UML elements in the current structured selection. Each item that is an
 * Element, or adapts to one, is added, so subclasses can act on the list in run.
 */
package com.velmetia.umllab.ui.actions;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.uml2.uml.Element;

public abstract class ElementSelectionDelegate extends AbstractActionDelegate {

	/** The UML elements of the current selection */
	protected final List<Element> selectedElements = new LinkedList<Element>();
	
	public ElementSelectionDelegate() {
		super();
	}
	
	@Override
	public void selectionChanged(IAction action, ISelection selection) {

		// Clearing first means a non-structured or empty selection leaves the list empty instead
		// of keeping the previous elements.
		selectedElements.clear();

		if (selection instanceof IStructuredSelection) {
			for (Object o : (IStructuredSelection)selection) {
				if (o instanceof Element) {
					selectedElements.add((Element)o);
				} else if (o instanceof IAdaptable) {
					Object e = ((IAdaptable)o).getAdapter(Element.class);
					
					if (e != null) {					
						selectedElements.add((Element)e);
					}
				}
			}
		}
	}
}
