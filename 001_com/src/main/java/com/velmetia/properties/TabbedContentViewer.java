package com.velmetia.properties;

import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * Basic content viewer used to wrap content displays in the tabbed properties section. Subclasses create the control
 * in {@link #createControlImpl(Composite)}.
 * 
 */
public abstract class TabbedContentViewer extends ContentViewer {

	private IWorkbenchPart part;
	private TabbedPropertySheetWidgetFactory widgetFactory;
	/**
	 * Null until createControl has run.
	 */
	private Control control;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ContentViewer#getControl()
	 */
	public Control getControl() {
		return control;
	}

	/**
	 * Construct the control for this tab, once.
	 */
	public final void createControl(Composite parent) {
		// The control is built once; later calls, even with another parent, are ignored.
		if (this.control == null) {
			this.control = createControlImpl(parent);
		}
	}

	/**
	 * Extension point for creating the control based on the parent.
	 * 
	 * @param parent
	 *            composite to parent on
	 * @return the main control used for display of data
	 */
	protected abstract Control createControlImpl(Composite parent);

	/**
	 * Supply the part in which the containing section operates.
	 */
	protected IWorkbenchPart getPart() {
		return part;
	}

	/**
	 * Supply the part being selected/tracked.
	 * 
	 * @param part
	 */
	public void setPart(IWorkbenchPart part) {
		// Must be set before subclasses call getPart, which returns null until then.
		this.part = part;
	}

	/**
	 * Widget factory by which controls are drawn.
	 */
	public TabbedPropertySheetWidgetFactory getWidgetFactory() {
		return widgetFactory;
	}

	/**
	 * Supply a widget factory by which controls are drawn.
	 * 
	 * @param widgetFactory
	 */
	public void setWidgetFactory(TabbedPropertySheetWidgetFactory widgetFactory) {
		// Must be set before createControlImpl needs it, since getWidgetFactory returns null until
		// then.
		this.widgetFactory = widgetFactory;
	}

}
