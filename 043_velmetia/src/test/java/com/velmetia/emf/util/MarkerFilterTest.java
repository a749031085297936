package com.velmetia.emf.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.matching.PatternFilter;

import java.lang.reflect.Proxy;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

/**
 * The filter that the program's filtered trees and name proposals match typed text with: a
 * lower-case text ignores case, one with an upper-case letter does not; a text with a separator
 * matches the qualified name without its first segment, others the simple name; a file is matched
 * by its path without its extension; an accessor gives the text of the objects of its type.
 */
class MarkerFilterTest {

	@Test
	void caseAndQualificationFollowTheTypedText() {
		assertTrue(new MarkerFilter("ord").matches("shop::Order"));
		assertFalse(new MarkerFilter("Ord").matches("shop::order"));
		assertTrue(new MarkerFilter("*der").matches("shop::Order"));
		assertTrue(new MarkerFilter("sales.Ord").matches("shop::sales::Order"));
		assertFalse(new MarkerFilter("shop.sales").matches("shop::sales::Order"));
	}

	@Test
	void aFileMatchesByItsPathWithoutItsExtension() {
		IFile file = (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class },
				(proxy, method, args) -> method.getName().equals("getName") ? "Order.java" : new Path("/shop/javadoc/Order.java"));
		assertTrue(new MarkerFilter("shop.javadoc.Order").matches((Object) file));
	}

	@Test
	void theAccessorOfAnObjectsTypeGivesItsText() {
		PatternFilter filter = new PatternFilter("*ine", List.of(new PatternFilter.Accessor<StringBuilder>() {
			public Class<StringBuilder> getType() {
				return StringBuilder.class;
			}

			public String getName(Object element) {
				return element.toString().toLowerCase();
			}
		}));
		assertTrue(filter.matches((Object) new StringBuilder("OrderLINE")));
		assertFalse(filter.matches((Object) new StringBuilder("Order")));
	}
}
