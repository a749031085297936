/*
 * Builds content assist on a text field for the given scopes and sets its label provider to the
 * proposal icon provider.
 */
package com.velmetia.obf.assist;

import com.velmetia.obf.proposals.ElementProposalAdapter;
import com.velmetia.obf.contentassist.ProposalOptions;
import com.velmetia.obf.scope.ScopeRequest;

import org.eclipse.swt.widgets.Text;

public class TreeViewerFactory {

	public static ElementProposalAdapter createViewer(Text text, ScopeRequest... scopes) {

		ElementProposalAdapter provider = ProposalOptions.createContentAssist(text, scopes);
		provider.setLabelProvider(new ElementLabelProvider());
		return provider;		
	}
}
