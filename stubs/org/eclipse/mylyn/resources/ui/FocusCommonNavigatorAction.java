/*
 * Stand-in for Mylyn 3 resources UI (not served): the "focus on active task" toggle of a common
 * navigator, which adds its interest filter to the viewers of the view while checked.
 */
package org.eclipse.mylyn.resources.ui;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.mylyn.context.ui.InterestFilter;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public abstract class FocusCommonNavigatorAction implements IViewActionDelegate {

	private final InterestFilter interestFilter;

	private final boolean manageViewer;

	private final boolean manageFilters;

	private IViewPart viewPart;

	public FocusCommonNavigatorAction(InterestFilter interestFilter, boolean manageViewer, boolean manageFilters, boolean manageLinking) {
		this.interestFilter = interestFilter;
		this.manageViewer = manageViewer;
		this.manageFilters = manageFilters;
	}

	public abstract List<StructuredViewer> getViewers();

	public void init(IViewPart view) {
		this.viewPart = view;
	}

	protected IViewPart getPartForAction() {
		return viewPart;
	}

	public void run(IAction action) {
		update(action.isChecked());
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * Adds the interest filter to the viewers, or removes it, and refreshes them.
	 */
	public void update(boolean focus) {
		for (StructuredViewer viewer : getViewers()) {
			boolean installed = false;
			for (ViewerFilter filter : viewer.getFilters()) {
				installed |= filter == interestFilter;
			}
			if (focus && !installed && manageFilters) {
				viewer.addFilter(interestFilter);
			} else if (!focus && installed && manageFilters) {
				viewer.removeFilter(interestFilter);
			} else if (manageViewer) {
				viewer.refresh();
			}
		}
	}
}
