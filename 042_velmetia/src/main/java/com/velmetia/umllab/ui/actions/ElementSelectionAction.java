/*
 * Keeps the UML elements from the latest structured selection in a list that subclasses read when
 * they run.
 */
package com.velmetia.umllab.ui.actions;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.uml2.uml.Element;

/**
 * A basis implementation for actions that support a selection of UML model
 * elements.
 */
public abstract class ElementSelectionAction extends AbstractActionDelegate {
    protected final List<Element> selectedElements =
            new LinkedList<Element>();

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        // Clearing first makes each change replace the list; a selection that is not structured
        // leaves it empty.
        selectedElements.clear();

        if (selection instanceof IStructuredSelection) {
            for (Object next : (IStructuredSelection) selection) {
                if (next instanceof Element) {
                    selectedElements.add((Element) next);
                } else if (next instanceof IAdaptable) {
                    Object adapted = ((IAdaptable) next)
                            .getAdapter(Element.class);
                    if (adapted != null) {
                        selectedElements.add((Element) adapted);
                    }
                }
            }
        }
    }
}
