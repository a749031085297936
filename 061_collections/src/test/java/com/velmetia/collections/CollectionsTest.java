package com.velmetia.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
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

	@Test
	void doublyLinkedListIteratorAddsInOrderAndRemovesAfterPrevious() {
		DoublyLinkedList<String> list = new DoublyLinkedList<>(Arrays.asList("c"));
		ListIterator<String> it = list.listIterator();
		it.add("a");
		it.add("b");
		assertEquals(Arrays.asList("a", "b", "c"), new ArrayList<>(list));
		assertEquals("b", it.previous());
		it.remove();
		assertEquals("a", it.previous());
		assertEquals(Arrays.asList("a", "c"), new ArrayList<>(list));
	}

	@Test
	void doublyLinkedListEmptyViewStaysInsideItsRange() {
		DoublyLinkedList<String> list = new DoublyLinkedList<>(Arrays.asList("a", "b", "c"));
		List<String> view = list.subList(1, 1);
		assertFalse(view.listIterator().hasPrevious());
		assertThrows(IndexOutOfBoundsException.class, () -> view.get(0));
		view.add(0, "x");
		assertEquals(Arrays.asList("x"), new ArrayList<>(view));
		assertEquals(Arrays.asList("a", "x", "b", "c"), new ArrayList<>(list));
		assertFalse(list.subList(0, 2).remove("c"));
		assertThrows(IndexOutOfBoundsException.class, () -> list.subList(0, 5));
	}

	@Test
	void doublyLinkedListContainsAllAsksItsComparator() {
		Comparator<Object> ignoreCase = (x, y) -> ((String) x).compareToIgnoreCase((String) y);
		DoublyLinkedList<String> list = new DoublyLinkedList<>(ignoreCase);
		list.add("Apple");
		assertTrue(list.contains("APPLE"));
		assertTrue(list.containsAll(Arrays.asList("apple", "APPLE")));
		assertFalse(list.containsAll(Arrays.asList("apple", "pear")));
	}

	@Test
	void doublyLinkedListsWithTheSameElementsAreEqual() {
		DoublyLinkedList<String> list = new DoublyLinkedList<>(Arrays.asList("a", "b"));
		assertEquals(new DoublyLinkedList<>(Arrays.asList("a", "b")), list);
		assertEquals(Arrays.asList("a", "b").hashCode(), list.hashCode());
		assertNotEquals(list, new DoublyLinkedList<>(Arrays.asList("a")));
	}

	@Test
	void referenceMapFindsAndRemovesNullValues() {
		ReferenceMap<String, String> map = new ReferenceMap<>(new HashMap<>());
		map.put("k", null);
		assertTrue(map.containsValue(null));
		assertTrue(map.values().remove(null));
	}
}
