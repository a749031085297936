package com.velmetia.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.velmetia.obf.pg.Equator;

class CollectionsTest {

	private static <E> List<E> drain(Iterator<E> it) {
		List<E> out = new ArrayList<>();
		while (it.hasNext())
			out.add(it.next());
		return out;
	}

	@Test
	void filteredIteratorYieldsOnlyElementsOfTheType() {
		Iterator<Object> source = Arrays.<Object>asList("a", 1, null, "b").iterator();

		assertEquals(Arrays.asList("a", "b"), drain(FilteredIterator.of(source, String.class)));
	}

	@Test
	void filterIteratorReturnsAcceptedNullsAndCannotRemove() {
		Iterator<String> it = new FilterIterator<String>(Arrays.asList("a", null, "x1").iterator()) {
			@Override
			protected boolean accept(String value) {
				return value == null || value.startsWith("x");
			}
		};

		assertTrue(it.hasNext());
		assertTrue(it.hasNext());
		assertEquals(Arrays.asList(null, "x1"), drain(it));
		assertThrows(UnsupportedOperationException.class, it::remove);
	}

	@Test
	void multiHashMapComparesKeysByIdentityUnlessAnEquatorIsGiven() {
		MultiHashMap<String, String> byIdentity = new MultiHashMap<>();
		byIdentity.add(new String("k"), "1");
		assertFalse(byIdentity.containsKey(new String("k")));

		Equator<String> ignoreCase = new Equator<String>() {
			public boolean equals(String x1, String x2) {
				return x1.equalsIgnoreCase(x2);
			}

			public int hashCode(String x) {
				return x.toLowerCase().hashCode();
			}
		};
		MultiHashMap<String, String> byName = new MultiHashMap<>(ignoreCase, null);
		byName.add("A", "1");
		byName.add("a", "2");
		assertEquals(2, byName.size("A"));
		assertEquals(2, drain(byName.valuesFor("a")).size());
	}

	@Test
	void mapBackedSetsHoldEachElementOnce() {
		Set<String> weak = new WeakHashSet<>(Arrays.asList("a", "b", "a"));
		Set<String> concurrent = new ConcurrentHashSet<>(Arrays.asList("a", "b", "a"));

		for (Set<String> set : Arrays.asList(weak, concurrent)) {
			assertEquals(2, set.size());
			assertFalse(set.add("a"));
			assertTrue(set.remove("a"));
			assertFalse(set.contains("a"));
		}
	}
}
