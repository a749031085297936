package com.velmetia.obf.linking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkRange;
import com.velmetia.linking.LinkTuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.junit.jupiter.api.Test;

class LinkingFacadeImplTest {

	private static final String MODEL = "platform:/resource/shop/shop.uml";
	private static final String SOURCE = "/shop/src/shop/Order.java";

	private final LinkingFacadeImpl facade = new LinkingFacadeImpl();
	private final Resource resource = new ResourceImpl(URI.createURI(MODEL));

	@Test
	void linkBetweenModelElementAndSourceRangeIsStoredAndFoundAgain() {
		LinkEnd element = facade.createEnd(resource, ElementType.MODEL, MODEL, "shop::Order");
		LinkEnd range = facade.createRangeEnd(resource, ElementType.SOURCE, SOURCE, 120, 480);
		facade.createLink(resource, element, range);

		// the same ends come back from the resource's store
		assertSame(element, facade.createEnd(resource, ElementType.MODEL, MODEL, "shop::Order"));
		assertSame(range, facade.createRangeEnd(resource, ElementType.SOURCE, SOURCE, 120, 480));
		assertTrue(facade.areLinked(element, range));

		// an offset inside the range leads to the model element, and back
		LinkStore store = facade.getStore(resource);
		assertEquals(List.of(element), new ArrayList<LinkEnd>(store.findLinkedTuples(SOURCE, 300, 300, null)));
		assertEquals(List.of(range), new ArrayList<LinkEnd>(store.getLinkedTuples(element)));
		assertTrue(store.findLinkedTuples(SOURCE, 500, 500, null).isEmpty());
		assertTrue(store.getLinkedTuplesInCategory(element, ElementType.TEMPLATE).isEmpty());
	}

	@Test
	void findLinkReturnsTheLinkThatJoinsTwoEnds() {
		LinkEnd element = facade.createEnd(resource, ElementType.MODEL, MODEL, "shop::Order");
		LinkEnd range = facade.createRangeEnd(resource, ElementType.SOURCE, SOURCE, 120, 480);
		LinkTuple link = facade.createLink(resource, element, range);

		assertSame(link, facade.findLink(resource, element, range));
		assertEquals(1, element.getLinks().size());
		assertEquals(1, range.getLinks().size());
	}

	@Test
	void refreshingLinksDisposesTheLinksOfTheGivenEnds() {
		LinkEnd element = facade.createEnd(resource, ElementType.MODEL, MODEL, "shop::Order");
		LinkEnd range = facade.createRangeEnd(resource, ElementType.SOURCE, SOURCE, 10, 20);
		LinkEnd template = facade.createRangeEnd(resource, ElementType.TEMPLATE, "java::Root::Class", 5, 9);
		facade.createLink(resource, element, range);
		facade.createLink(resource, template, range);

		facade.refreshLinks(resource, Collections.singleton("shop::Order"));

		assertTrue(element.isDisposed());
		assertFalse(element.hasLinks());
		// the range is still linked to the template, so it stays
		assertFalse(range.isDisposed());
		assertEquals(1, range.getLinks().size());
		assertTrue(facade.areLinked(template, range));
		assertTrue(facade.getStore(resource).getEndsById().isEmpty());
		assertTrue(facade.getStore(resource).getLinksByPath().get(MODEL).isEmpty());
	}

	@Test
	void rangeLookupWithoutCreateFindsOnlyExactRanges() {
		LinkStore store = facade.getStore(resource);
		LinkRange range = store.getOrCreateLink(ElementType.SOURCE, SOURCE, 10, 20, true);

		assertSame(range, store.getOrCreateLink(ElementType.SOURCE, SOURCE, 10, 20, false));
		assertNull(store.getOrCreateLink(ElementType.SOURCE, SOURCE, 10, 21, false));
		assertNull(store.getOrCreateLink(ElementType.TEMPLATE, SOURCE, 10, 20, false));
		assertEquals("10,20", range.getFragment());
	}

	@Test
	void rangeLookupWithoutCreateLeavesTheStoreEmpty() {
		LinkStore store = facade.getStore(resource);

		assertNull(store.getOrCreateLink(ElementType.SOURCE, SOURCE, 10, 20, false));
		assertTrue(store.isEmpty());
	}

	@Test
	void withoutProvidersNothingResolvesAndNoLinkedEndsAreFound() {
		assertNull(facade.resolveEnd(new Object()));
		assertTrue(facade.getLinkedEnds(null).isEmpty());
		// without a range collection handler the collection is only reported as not stored
		facade.registerCollection(SOURCE, Collections.emptyList());
	}
}
