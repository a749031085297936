package com.velmetia.obf.contentassist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

import com.velmetia.obf.proposals.ElementProposal;
import com.velmetia.obf.proposals.ElementTypeResolver;
import com.velmetia.obf.scope.AbstractElementScope;
import com.velmetia.obf.scope.ScopeRequest;

class ProposalHistoryTest {

	private static ElementProposal proposal(String content) {
		return new ElementProposal(null, content, content.length(), null, content);
	}

	@Test
	void matchesContentContainingTheTextIgnoringCaseAndOffersOnlyTheNewestMatches() {
		ProposalHistory history = new ProposalHistory();
		history.setMaxSuggestions(2);
		ElementProposal list = proposal("ArrayList");
		ElementProposal string = proposal("String");
		ElementProposal builder = proposal("StringBuilder");
		ElementProposal map = proposal("Map");
		history.add(list);
		history.add(string);
		history.add(builder);
		history.add(map);

		List<ElementProposal> matches = history.findMatching("str");

		assertEquals(List.of(string, builder), matches);
		assertEquals(List.of(string), history.findMatching("string").subList(0, 1));
		assertEquals(List.of(list), history.findMatching("LIST"));
	}

	@Test
	void addingAKnownProposalMovesItToTheEndAndTheOldestEntriesAreDropped() {
		ProposalHistory history = new ProposalHistory();
		history.setMaxHistorySize(2);
		ElementProposal a = proposal("Alpha");
		ElementProposal b = proposal("Beta");
		ElementProposal c = proposal("Gamma");

		assertTrue(history.add(a));
		assertTrue(history.add(b));
		assertFalse(history.add(a));
		assertEquals(1, history.indexOf(a));
		assertTrue(history.add(c));
		assertTrue(history.add(proposal("Delta")));

		assertFalse(history.contains(b), "the oldest entry is dropped first");
		assertTrue(history.contains(a));
	}

	@Test
	void aScopeWithoutFilterOffersItsElementsWhenNoElementFilterIsSet() {
		Model model = UMLFactory.eINSTANCE.createModel();
		model.setName("shop");
		org.eclipse.uml2.uml.Class customer = model.createOwnedClass("Customer", false);
		ElementProposalProvider provider = new ElementProposalProvider(ElementTypeResolver.of(new AbstractElementScope() {
			@Override
			protected Collection<Element> collect(ScopeRequest request) {
				return new ArrayList<Element>(model.getOwnedTypes());
			}

			@Override
			public boolean accepts(ScopeRequest request) {
				return true;
			}
		}));
		provider.setItems(new ScopeRequest(ScopeRequest.MODEL, model));

		IContentProposal[] proposals = provider.getProposals("Cus", 3);

		assertEquals(1, proposals.length);
		assertEquals(customer, ((ElementProposal) proposals[0]).getElement());
	}

	@Test
	void aQualifiedProposalOfAnUnnamedElementInsertsAnEmptyName() {
		Model model = UMLFactory.eINSTANCE.createModel();
		model.setName("shop");
		org.eclipse.uml2.uml.Class unnamed = model.createOwnedClass(null, false);

		ElementProposal proposal = new NameProposalFactory(NameProposalFactory.USE_QUALIFIED).createProposal(unnamed, "");

		assertEquals("", proposal.getContent());
	}
}
