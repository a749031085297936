package com.velmetia.obf.viewers;

import com.velmetia.obf.quickview.QuickViewer;
import com.velmetia.obf.search.SearchScope;
import com.velmetia.obf.viewersupport.QuickViewers;

import org.eclipse.swt.widgets.Text;

public class ViewerFactory {

	/**
	 * Creates a quick viewer for the text field that shows element icons.
	 */
	public static QuickViewer create(Text text, SearchScope... scopes) {
		QuickViewer viewer = QuickViewers.create(text, scopes);
		// Replaces the label provider set up by QuickViewers.create so that entries show element
		// icons.
		viewer.setLabelProvider(new ElementImageLabelProvider());
		return viewer;
	}

}
