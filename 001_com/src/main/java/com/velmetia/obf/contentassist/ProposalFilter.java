/*
 * Base for proposal filters bound to a set of scope requests. The defaults change no text, match
 * nothing and supply no proposal.
 */
package com.velmetia.obf.contentassist;

import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.obf.proposals.ElementProposal;

public abstract class ProposalFilter {

	private final ScopeRequest[] acceptedItems;

	public ProposalFilter(ScopeRequest... acceptedItems) {
		this.acceptedItems = acceptedItems;
	}

	protected final boolean containsItem(ScopeRequest item) {
		for (ScopeRequest suppItem : acceptedItems) {
			// Requests are compared by id, not by identity.
			if (suppItem.getId() == item.getId()) return true;
		}
		return false;
	}
	

	public String transformText(String text) {
		return text; // default does not change text
	}
	
	public boolean matches() {
		return false;
	}

	public ElementProposal getProposal() {

		return null;
	}
}
