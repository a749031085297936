package com.velmetia.obf.assist;

import com.velmetia.obf.proposals.ContentAssistAdapter;
import com.velmetia.obf.contentassist.ProposalOptions;
import com.velmetia.obf.scopes.NamespaceScope;

import org.eclipse.swt.widgets.Text;

public class TreeViewerFactory {

	/**
	 * Builds content assist for the text field over the given scopes, with icons from
	 * ElementLabelProvider.
	 */
	public static ContentAssistAdapter createViewer(Text text, NamespaceScope... scopes) {

		ContentAssistAdapter provider = ProposalOptions.createContentAssist(text, scopes);
		provider.setLabelProvider(new ElementLabelProvider());
		return provider;		
	}
}
