/*
 * Embeds a standard JFace property sheet page inside a tabbed property section, so the selected
 * UML elements appear as a plain property table. createControls must run first, because it records
 * the tabbed page and creates the embedded page that aboutToBeShown, setInput, refresh and dispose
 * all use. setInput loads the selected elements, may install a transactional property source
 * provider, and forwards the elements to the embedded page. aboutToBeShown moves the embedded
 * page's menu, toolbar and status contributions into the tabbed page's action bars.
 */
package com.velmetia.obf.stereotypeui;

import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.labelprovider.TransactionalPropertySourceProvider;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.PropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Element;

public class ElementPropertySection
extends com.velmetia.properties.ElementPropertySection<Element>
{
	private TabbedPropertySheetPage tabbedPage;
	protected PropertySheetPage propertySheetPage;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage)
	{
		super.createControls(parent, tabbedPropertySheetPage);
		
		this.tabbedPage = tabbedPropertySheetPage;
		
		Composite composite = getWidgetFactory().createFlatFormComposite(parent);
		
		propertySheetPage = new PropertySheetPage();
		propertySheetPage.createControl(composite);
		FormData data = new FormData();
		// Attaching all four sides at 0% and 100% makes the embedded page's control fill the whole
		// composite.
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		propertySheetPage.getControl().setLayoutData(data);
	}
	
	public void updateActionBars(IActionBars actionBars)
	{
		if (actionBars != null)
		{
			// The three managers are emptied before the embedded page contributes, so showing the
			// section again does not stack its items on top of those already present.
			actionBars.getMenuManager().removeAll();
			actionBars.getToolBarManager().removeAll();
			actionBars.getStatusLineManager().removeAll();
			propertySheetPage.makeContributions(
				actionBars.getMenuManager(),
				actionBars.getToolBarManager(),
				actionBars.getStatusLineManager());
		
			// Forces the toolbar to rebuild so the newly contributed items appear.
			actionBars.getToolBarManager().update(true);
		}
	}
	
	@Override
	public void aboutToBeShown()
	{
		super.aboutToBeShown();
		updateActionBars(tabbedPage.getSite().getActionBars());
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection)
	{
		super.setInput(part, selection);
		
		loadElements(selection, Element.class, Element.class);
		
		// The provider is replaced only when both an editing domain and an undo context exist;
		// otherwise the previous one stays.
		if (TransactionUtils.getEditingDomain() != null && getUndoContext() != null)
		{
			propertySheetPage.setPropertySourceProvider(
				new TransactionalPropertySourceProvider(TransactionUtils.getEditingDomain(), getAdapterFactory(), getUndoContext()));
		}
		
		// Wraps the elements loaded above in a new selection, which is the form the embedded
		// page's selectionChanged takes.
		propertySheetPage.selectionChanged(part, new StructuredSelection(elements));
	}
	
	@Override
	public void dispose()
	{
		super.dispose();
		
		if (propertySheetPage != null)
		{
			propertySheetPage.dispose();
			propertySheetPage = null;
		}
	}
	
	@Override
	public void refresh()
	{
		propertySheetPage.refresh();
	}
	
	public boolean shouldUseExtraSpace()
	{
		return true;
	}
}
