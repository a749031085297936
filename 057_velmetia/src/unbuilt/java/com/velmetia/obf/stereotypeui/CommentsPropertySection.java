/*
 * Shows a stereotype property panel on the left of a two-column grid and, on the right, the
 * comments of the stereotype common to the selected elements, drawn as Draw2D figures on a canvas.
 * setInput loads the selected objects, hands them to the panel and refreshes. refresh refreshes
 * the panel, then rebuilds the comment figures only when the common stereotype differs from the
 * one last shown. addComments clears a container and fills it with one text panel per owned
 * comment. It can then add a separator and one titled list for each owned element that has
 * comments.
 */
package com.velmetia.obf.stereotypeui;

import com.velmetia.properties.ElementPropertySection;

import com.velmetia.obf.figures.ItemListFigure;
import com.velmetia.obf.figures.BarFigure;
import com.velmetia.obf.figures.TextPanel;

import java.util.ArrayList;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Stereotype;

public class CommentsPropertySection extends ElementPropertySection<EObject>
{
	private IFigure contentFigure;
	private StereotypePropertyPanel stereotypeViewer;
	/**
	 * Stereotype whose comments are currently drawn, compared by identity so the figures are
	 * rebuilt only when the panel reports a different one.
	 */
	private Stereotype currentStereotype;
	
	
	@Override
	public void createControls(Composite parent,
		TabbedPropertySheetPage aTabbedPropertySheetPage)
	{
		super.createControls(parent, aTabbedPropertySheetPage);
		TabbedPropertySheetWidgetFactory factory = getWidgetFactory();
		Composite contentsComposite = factory.createComposite(parent);
		// The fill layout lets the inner two-column grid take the whole section area.
		contentsComposite.setLayout(new FillLayout());
		Composite composite = getWidgetFactory().createComposite(contentsComposite);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		composite.setLayout(gridLayout);
		Group leftGroup = factory.createGroup(composite, "");
		leftGroup.setLayout(new FillLayout());
		leftGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		stereotypeViewer = new StereotypePropertyPanel(leftGroup, factory);
		Canvas noteCanvas = new Canvas(composite, SWT.NONE);
		noteCanvas.setBackground(composite.getBackground());
		noteCanvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		contentFigure = new Figure();
		contentFigure.setLayoutManager(new org.eclipse.draw2d.GridLayout(1, false));
		// The lightweight system paints the root figure on the canvas.
		LightweightSystem lws =
			new LightweightSystem(noteCanvas);
		lws.setContents(contentFigure);
	}

	public boolean shouldUseExtraSpace()
	{
		return true;
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection)
	{
		super.setInput(part, selection);
		loadElements(selection, EObject.class, EObject.class);
		stereotypeViewer.setInput(selectedElements, part, getEditingDomain());
		refresh();
	}
	
	@Override
	public void aboutToBeShown()
	{
		stereotypeViewer.updateActionBars(tabbedPropertySheetPage.getSite().getActionBars());
	}
	
	@Override
	public void refresh()
	{
		super.refresh();
		stereotypeViewer.refresh();
		updateComments();
	}
	
	private void updateComments()
	{
		Stereotype stereotype = stereotypeViewer.getCommonStereotype();
		
		// A change to null also rebuilds: addComments then only removes the old figures, leaving
		// the area empty.
		if (currentStereotype != stereotype)
		{
			addComments(stereotype, contentFigure, true);
		}
		
		currentStereotype = stereotype;
	}

	/**
	 * Replaces the children of the container with the comments of the element
	 * and, optionally, those of its owned elements.
	 */
	public static void addComments(Element element, 
		IFigure container, boolean includeNestedElementComments)
	{
		// Iterates over a copy because each remove changes the container's live child list.
		for (Object object : new ArrayList<Object>(container.getChildren()))
		{
			container.remove((IFigure)object);
		}
		
		if (element == null)
		{
			return;
		}
		
		for (Comment comment : element.getOwnedComments())
		{
			TextPanel panel = new TextPanel();
			panel.setWrappedText(comment.getBody());
			// Fills horizontally and aligns to the top without grabbing vertical space, so panels
			// stack one below another at full width.
			container.add(panel, new org.eclipse.draw2d.GridData(SWT.FILL, SWT.BEGINNING, true, false));
		}
		
		if (includeNestedElementComments)
		{
			// Ensures a single separator, drawn just before the first nested list. For owned
			// elements A, B and C where only B and C have comments, the result is the owner's
			// comment panels, one bar, then the lists for B and C.
			boolean boundaryDrawn = false;
			
			for (Element nestedElement : element.getOwnedElements())
			{
				if (!nestedElement.getOwnedComments().isEmpty())
				{
					ItemListFigure itemList = new ItemListFigure();
					
					// Named elements are titled by their name; any other element falls back to its
					// toString text.
					if (nestedElement instanceof NamedElement)
					{
						itemList.setTitle(((NamedElement)nestedElement).getName());
					}
					else
					{
						itemList.setTitle(nestedElement.toString());
					}
					
					for (Comment comment : nestedElement.getOwnedComments())
					{
						itemList.addItem(comment.getBody());
					}
					
					if (!boundaryDrawn)
					{
						container.add(
							new BarFigure(1, ColorConstants.lightGray),
							new org.eclipse.draw2d.GridData(SWT.FILL, SWT.BEGINNING, true, false));
						
						boundaryDrawn = true;
					}
					
					container.add(itemList, new org.eclipse.draw2d.GridData(SWT.FILL, SWT.BEGINNING, true, false));
				}
			}
		}
	}

	@Override
	public void dispose()
	{
		super.dispose();
		
		if (stereotypeViewer != null)
		{
			stereotypeViewer.dispose();
		}
	}
}
