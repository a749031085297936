package com.velmetia.diagrams.search;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

/**
 * The filter of the searchable package list: prefix with wildcards, or camel case.
 */
class TextMatcherTest {

	private static Package named(String name) {
		Package p = UMLFactory.eINSTANCE.createPackage();
		p.setName(name);
		return p;
	}

	@Test
	void typedTextMatchesAsAPrefixWithWildcardsIgnoringCase() {
		TextMatcher matcher = new TextMatcher("", null);
		matcher.setPattern("shop");
		assertTrue(matcher.matches(named("ShopModel")));
		assertFalse(matcher.matches(named("MyShop")), "a prefix, not any part of the name");
		matcher.setPattern("*shop");
		assertTrue(matcher.matches(named("MyShop")));
		matcher.setPattern("s?op");
		assertTrue(matcher.matches(named("stop")));
		assertFalse(matcher.matches(named("sop")));
		assertFalse(matcher.matches(named(null)), "an unnamed package never matches");
	}

	@Test
	void capitalsMatchTheWordStartsOfTheNameInOrder() {
		TextMatcher matcher = new TextMatcher("NDW", null);
		assertTrue(matcher.matches(named("NewDiagramWizard")));
		matcher.setPattern("NeDiWi");
		assertTrue(matcher.matches(named("NewDiagramWizard")));
		matcher.setPattern("NWD");
		assertFalse(matcher.matches(named("NewDiagramWizard")), "the words in their order");
	}

	@Test
	void aCapitalMayMatchALaterWordStartingWithIt() {
		TextMatcher matcher = new TextMatcher("NDi", null);
		assertTrue(matcher.matches(named("NewDocDiagram")), "Di is the second word starting with D");
	}

	@Test
	void givenColumnsAreMatchedInsteadOfTheName() {
		TextMatcher.Column<Package> uri = new TextMatcher.Column<Package>() {
			@Override
			public String getText(Package element) {
				return element.getURI();
			}
		};
		Package p = named("shop");
		p.setURI("http://example/shop");
		TextMatcher matcher = new TextMatcher("http", Collections.<TextMatcher.Column<?>> singletonList(uri));
		assertTrue(matcher.matches(p));
		matcher.setPattern("shop");
		assertFalse(matcher.matches(p));
	}
}
