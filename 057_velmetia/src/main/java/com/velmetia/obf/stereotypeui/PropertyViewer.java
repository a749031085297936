package com.velmetia.obf.stereotypeui;

import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * Abstract base class for viewers in the property sheet.
 * <p>
 * The control is created once, on the first call of {@link #ensureControl(Composite)}.
 * </p>
 */
public abstract class PropertyViewer extends ContentViewer
{
	/**
	 * Set only by ensureControl; getControl returns null before its first call.
	 */
	private Control control;
	
	/**
	 * Both are assigned only through their setters and stay null until those are called.
	 */
	private IWorkbenchPart workbenchPart;
	private TabbedPropertySheetWidgetFactory widgetFactory;
  
	public Control getControl()
	{
		return control;
	}
	
	/**
	 * Ensures that a control has been created and does so using the provided composite
	 * if not.
	 * @param parent
	 */
	public final void ensureControl(Composite parent)
	{
		// Later calls keep the first control and ignore the parent they are given.
		if(control == null)
		{
			control = createControlWidget(parent);
		}
	}

	/**
	 * Creates the {@link #getControl() control} for the current viewer.
	 * @param parent the composite in which the control is created.
	 * @return the new control.
	 */
	protected abstract Control createControlWidget(Composite parent);

	protected IWorkbenchPart getWorkbenchPart()
	{
		return workbenchPart;
	}
	
	public void setWorkbenchPart(IWorkbenchPart workbenchPart)
	{
		this.workbenchPart = workbenchPart;
	}

	public TabbedPropertySheetWidgetFactory getWidgetFactory()
	{
		return widgetFactory;
	}
	
	public void setWidgetFactory(TabbedPropertySheetWidgetFactory widgetFactory)
	{
		this.widgetFactory = widgetFactory;
	}
}
