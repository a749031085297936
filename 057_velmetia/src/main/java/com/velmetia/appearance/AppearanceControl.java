package com.velmetia.appearance;

import com.velmetia.diagrams.DiagramObject;

import java.util.Collection;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * A child control of the appearance section. The section calls createControl once, then on every
 * refresh calls loadValues with freshly collected values and later refreshControls.
 */
public interface AppearanceControl
{
   /**
    * Creates the UI components for this object.
    * 
    * @param composite
    * @param widgetFactory
    * @param shell
    */
   public void createControl(Composite composite, TabbedPropertySheetWidgetFactory widgetFactory, Shell shell);

   /**
    * Returns widgets that have listeners or listening according to the section.
    */
   public Collection<Widget> getWidgets();

   /**
    * Refresh the state of the control.
    */
   public void refreshControls();

   /**
    * Applies the collected appearance values to the controls.
    * 
    * @param values
    */
   public void loadValues(AppearanceValues values);

   /**
    * Updates the controls from the given appearance values.
    * 
    * @param values
    */
   public void refreshValues(AppearanceValues values);

   /**
    * Sets the list of elements being worked with.
    * 
    * @param elements
    */
   public void setElements(List<DiagramObject> elements);
}
