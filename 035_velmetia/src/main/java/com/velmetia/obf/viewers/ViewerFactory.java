package com.velmetia.obf.viewers;

import com.velmetia.obf.contentassist.ContentAssistUtil;
import com.velmetia.obf.proposals.ElementProposalAdapter;
import com.velmetia.obf.scope.ScopeRequest;

import org.eclipse.swt.widgets.Text;

public class ViewerFactory {

	/**
	 * Creates a quick viewer for the text field that shows element icons.
	 */
	public static ElementProposalAdapter create(Text text, ScopeRequest... scopes) {
		ElementProposalAdapter viewer = ContentAssistUtil.createDefaultAdapter(text, scopes);
		// Replaces the label provider set up by QuickViewers.create so that entries show element
		// icons.
		viewer.setLabelProvider(new ElementImageLabelProvider());
		return viewer;
	}

}
