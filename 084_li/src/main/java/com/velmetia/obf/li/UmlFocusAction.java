package com.velmetia.obf.li;

import com.velmetia.obf.navigator.TreeView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.mylyn.resources.ui.FocusCommonNavigatorAction;
import org.eclipse.ui.IViewPart;

public class UmlFocusAction extends FocusCommonNavigatorAction {

	public UmlFocusAction() {
		super(new UmlInterestFilter(), true, true, true);
	}

	@Override
	public List<StructuredViewer> getViewers() {
		List<StructuredViewer> viewers = new ArrayList<StructuredViewer>();
		IViewPart part = getPartForAction();
		// Only parts of type TreeView contribute a viewer. For any other part the list stays empty, so
		// the action has no viewer to filter.
		if (part instanceof TreeView) {
			viewers.add(((TreeView) part).getCommonViewer());
		}
		return viewers;
	}

}
