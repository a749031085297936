/*
 * Lets the user choose which related elements of the selected diagram parts to show, and turns
 * that choice into elements to add and elements to remove. Inside UiRunner.run, findElementSets
 * first builds one ElementRelations entry for each selected part that adapts to a UML Element. It
 * then opens a NeighborSelectionDialog over those entries. On OK, every related element is sorted
 * by whether the dialog selected it; on any other result the returned selection has no elements
 * set.
 */
package com.velmetia.obf.commands;

import com.velmetia.commands.AbstractRelatedElementsCommand;
import com.velmetia.obf.association.NeighborSelectionDialog;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.parts.CompartmentEditPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.ElementRelations;
import com.velmetia.obf.ui.UiRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Element;

public class ShowNeighborsCommand extends AbstractRelatedElementsCommand
{

	public ShowNeighborsCommand(RelatedElementsParameters input)
	{
		super("Show Neighbors", input);
	}

	@SuppressWarnings("unused")
	@Override
	protected Collection<ElementSelection> findElementSets(final Collection<EditPart> elements, final DiagramEditor editingDomain)
	{
		// Stays null when the editor has no GraphicalViewer adapter, and the dialog then opens
		// with a null parent shell.
		Shell parent = null;
		Object adapter = editingDomain.getAdapter(GraphicalViewer.class);
		if (adapter != null)
		{
			parent = ((GraphicalViewer) adapter).getControl().getShell();
		}
		final Collection<ElementRelations> input = new ArrayList<ElementRelations>();
		UiRunner.run(new Runnable()
		{
			@Override
			public void run()
			{
				for (Iterator<?> it = elements.iterator(); it.hasNext();)
				{
					Object nextObject = it.next();
					// Compartment parts contribute no entry, even if they adapt to an Element.
					if (nextObject instanceof CompartmentEditPart)
						continue;
					if (nextObject instanceof IAdaptable)
					{
						Object eo = ((IAdaptable) nextObject).getAdapter(Element.class);
						if (eo instanceof Element)
						{
							Element element = (Element) eo;
							ElementRelations entry = DiagramUtils.buildRelationInfo(element, editingDomain);
							input.add(entry);
						}
					}
				}
			}
		}, getLabel());
		ElementSelection result = new ElementSelection();
		NeighborSelectionDialog dialog = new NeighborSelectionDialog(parent, input);
		int choice = dialog.open();
		if (choice == Dialog.OK)
		{
			// Insertion-ordered sets, so an element related to several selected parts is added or
			// removed only once.
			Collection<Element> toAdd = new LinkedHashSet<Element>();
			Collection<Element> toRemove = new LinkedHashSet<Element>();
			Collection<Element> selected = dialog.getSelectedElements();
			for (Iterator<?> it = input.iterator(); it.hasNext();)
			{
				Object next = it.next();
				Collection<?> children = ((ElementRelations) next).getAllElements();
				for (Iterator<?> itClass = children.iterator(); itClass.hasNext();)
				{
					Element child = (Element) itClass.next();
					// Selected elements already shown are left alone; every unselected related
					// element goes into the extra set, whether or not it is currently displayed.
					if (selected.contains(child))
					{
						// if already in diagram nothing needs to be done
						if (!DiagramUtils.isDisplayedFor(editingDomain, child))
							toAdd.add(child);
					}
					else
					{
						toRemove.add(child);
					}
				}
			}
			result.setElements(toAdd);
			result.setExtraElements(toRemove);
		}
		// Always a single selection, with no elements set when the dialog was not confirmed.
		return Collections.singletonList(result);
	}

	@Override
	public ElementSelection createElementSet(DiagramEditor editingDomain, Collection<EditPart> elements, Object holdout)
	{
		// not used here.
		return null;
	}

}
