/*
 * Viewer filter base whose subclasses also build SWT controls that refresh the given viewer.
 */
package com.velmetia.diagrams.filter;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Composite;

public abstract class ControlledViewerFilter extends ViewerFilter {

    public abstract void createControls(Composite parent, Refreshable viewer);

}
