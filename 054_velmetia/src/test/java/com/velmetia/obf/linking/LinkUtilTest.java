package com.velmetia.obf.linking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkRange;
import com.velmetia.linking.LinkTuple;

import org.junit.jupiter.api.Test;

class LinkUtilTest {

	@Test
	void parsedLinkConnectsASourceRangeAndAModelElement() {
		LinkTuple link = LinkUtil.parseLink("Source#/shop/src/Order.java#10,40\u00a7Model#platform:/resource/shop/shop.uml#shop::Order");

		LinkRange range = (LinkRange) link.getSourceEnd();
		assertEquals(ElementType.SOURCE, range.getType());
		assertEquals("/shop/src/Order.java", range.getPath());
		assertEquals(10, range.getStart());
		assertEquals(40, range.getEnd());
		LinkEnd element = link.getTargetEnd();
		assertEquals(ElementType.MODEL, element.getType());
		assertEquals("platform:/resource/shop/shop.uml", element.getPath());
		assertEquals("shop::Order", element.getFragment());
		assertSame(element, link.getOpposite(range));
		assertTrue(LinkUtil.isValid(link));
		assertEquals("Model#platform:/resource/shop/shop.uml#shop::Order#", LinkUtil.formatEndpoint(element));
	}

	@Test
	void corruptOrUnsupportedLinksAreRejected() {
		assertThrows(IllegalArgumentException.class, () -> LinkUtil.parseLink("Source#/shop/src/Order.java#10,40"));
		assertThrows(IllegalArgumentException.class, () -> LinkUtil.parseEndpoint("Diagram#/shop/shop.umlcd#shop::Order"));
		assertNull(LinkUtil.parseLink(""));
		assertFalse(LinkUtil.isValidEndpoint(new LinkEnd()));
		assertEquals("", LinkUtil.formatLink(new LinkTuple()));
	}

	@Test
	void disposedLinkLeavesBothEnds() {
		LinkTuple link = LinkUtil.parseLink("Template#java::Root::Class#5,9\u00a7Document#/tmp/spec.pdf");
		LinkEnd template = link.getSourceEnd();
		LinkEnd document = link.getTargetEnd();
		assertNull(document.getFragment());

		link.dispose();

		assertFalse(template.hasLinks());
		assertFalse(document.hasLinks());
		assertThrows(RuntimeException.class, link::getSourceEnd);
	}

	@Test
	void rangeRejectsAnEndBeforeItsStart() {
		LinkRange range = new LinkRange();
		range.setType(ElementType.SOURCE);
		range.setRange(10, 20);

		range.setEnd(5);

		assertEquals(20, range.getEnd());
		assertEquals("10,20", range.getFragment());
		assertTrue(range.contains(10) && range.contains(20));
		assertFalse(range.contains(21));
		assertThrows(IllegalArgumentException.class, () -> range.setType(ElementType.MODEL));
	}

	@Test
	void aFormattedLinkParsesBackToTheSameEnds() {
		LinkTuple link = LinkUtil.parseLink("Source#/shop/src/Order.java#10,40\u00a7Model#platform:/resource/shop/shop.uml#shop::Order");
		LinkEnd model = new LinkEnd();
		model.setType(ElementType.MODEL);
		model.setPath("platform:/resource/shop/shop.uml");

		LinkTuple again = LinkUtil.parseLink(LinkUtil.formatLink(link));
		LinkEnd noFragment = LinkUtil.parseEndpoint(LinkUtil.formatEndpoint(model));

		assertEquals(link.getSourceEnd(), again.getSourceEnd());
		assertEquals(40, ((LinkRange) again.getSourceEnd()).getEnd());
		assertEquals("shop::Order", again.getTargetEnd().getFragment());
		assertNull(noFragment.getFragment());
		assertEquals(model, noFragment);
	}

	@Test
	void aCopiedRangeEqualsItsOriginal() {
		LinkRange range = new LinkRange();
		range.setType(ElementType.SOURCE);
		range.setPath("/shop/src/Order.java");
		range.setFragment("10");

		assertEquals(range, range.copy());
		assertEquals(10, ((LinkRange) range.copy()).getStart());
	}
}
