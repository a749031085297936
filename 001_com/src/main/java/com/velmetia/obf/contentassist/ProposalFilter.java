package com.velmetia.obf.contentassist;

import com.velmetia.obf.filters.ArrayFormatter;
import com.velmetia.obf.proposals.ElementProposal;

public abstract class ProposalFilter {

	private final ArrayFormatter[] acceptedItems;

	public ProposalFilter(ArrayFormatter... acceptedItems) {
		this.acceptedItems = acceptedItems;
	}

	/**
	 * Items are compared by id, so a different instance with the same id counts as accepted.
	 */
	protected final boolean containsItem(ArrayFormatter item) {
		for (ArrayFormatter suppItem : acceptedItems) {
			if (suppItem.getId() == item.getId()) return true;
		}
		return false;
	}
	

	public String transformText(String text) {
		return text; // default does not change text
	}
	
	/**
	 * The defaults match nothing and offer no proposal; subclasses override these.
	 */
	public boolean matches() {
		return false;
	}

	public ElementProposal getProposal() {

		return null;
	}
}
