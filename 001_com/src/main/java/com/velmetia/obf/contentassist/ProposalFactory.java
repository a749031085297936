package com.velmetia.obf.contentassist;

import org.eclipse.uml2.uml.Element;

import com.velmetia.obf.proposals.ElementProposal;

/**
 * Base for per-request factories that turn a model element into a proposal; the type given to the
 * constructor is used only by isInstanceOf.
 */
public abstract class ProposalFactory {
	private final Class<?> type;

	public ProposalFactory(Class<?> type) {
		this.type = type;
	}
	
	
	public boolean isInstanceOf(Object object) {
		return type.isInstance(object);
	}
	
	public abstract ElementProposal createProposal(Element element, String contents);
}
