/*
 * One group of appearance controls: the property page has each part build controls in a shared
 * grid. It also pauses the listeners of widgets the part reports, calls onRefresh, then passes
 * merged values to updateControls.
 */
package com.velmetia.appearance;

import com.velmetia.diagrams.DiagramObject;

import java.util.Collection;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public interface AppearanceSection {
	void createControls(Composite parent, TabbedPropertySheetWidgetFactory tabbedPropertySheetWidgetFactory, Shell shell);
	
	Collection<Widget> getWidgets();
	void onRefresh();
	void updateControls(AppearanceValues values);
	void refreshControls(AppearanceValues values);

	void setElements(List<DiagramObject> elements);

}
