package com.velmetia.obf.pg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.junit.jupiter.api.Test;

class PgCollectionsTest {

	@Test
	@SuppressWarnings("unchecked")
	void chainedIteratorWalksItsIteratorsInTurnAndRemovesFromTheSource() {
		List<Integer> first = new ArrayList<>(Arrays.asList(1, 2));
		List<Integer> second = new ArrayList<>(Arrays.asList(3));

		ChainedIterator<Integer> chain = new ChainedIterator<>(first.iterator(),
				Collections.<Integer>emptyIterator(), null, second.iterator());
		List<Integer> seen = new ArrayList<>();
		while (chain.hasNext())
			seen.add(chain.next());
		assertEquals(Arrays.asList(1, 2, 3), seen);

		Iterator<Integer> again = new ChainedIterator<>(first.iterator(), second.iterator());
		again.next();
		again.remove();
		assertEquals(Arrays.asList(2), first);
	}

	@Test
	void referenceValueMapValuesFindAndRemoveByValue() {
		ReferenceValueMap<String, Object> map = new ReferenceValueMap<>(new HashMap<>());
		Object value = new Object();
		map.put("a", value);

		assertTrue(map.values().contains(value));
		assertTrue(map.values().remove(value));
		assertNull(map.get("a"));
		assertFalse(map.containsKey("a"));
	}

	@Test
	void identitySetKeepsEqualButDistinctElementsApart() {
		IdentitySet<String> identity = new IdentitySet<>();
		identity.add(new String("x"));
		identity.add(new String("x"));
		WeakSet<String> weak = new WeakSet<>();
		weak.add(new String("x"));
		weak.add(new String("x"));

		assertEquals(2, identity.size());
		assertEquals(1, weak.size());
	}

	@Test
	void hashMultiMapComparesKeysWithItsEquator() {
		Equator<String> ignoreCase = new Equator<String>() {
			public boolean equals(String x1, String x2) {
				return x1.equalsIgnoreCase(x2);
			}

			public int hashCode(String x) {
				return x.toLowerCase().hashCode();
			}
		};
		HashMultiMap<String, String> map = new HashMultiMap<>(ignoreCase, null);
		map.add("A", "1");
		map.add("a", "2");

		assertEquals(2, map.size("A"));
		assertTrue(map.containsKey("a"));
	}

	@Test
	void doublyLinkedListIteratorAddsInOrderAndSubListRemovesOnlyInsideTheView() {
		DoublyLinkedList<String> list = new DoublyLinkedList<>();
		ListIterator<String> it = list.listIterator();
		it.add("a");
		it.add("b");
		assertEquals(Arrays.asList("a", "b"), new ArrayList<>(list));
		assertEquals(2, it.nextIndex());

		DoublyLinkedList<String> backing = new DoublyLinkedList<>(Arrays.asList("x", "y", "x"));
		assertFalse(backing.subList(1, 2).remove("x"));
		backing.subList(1, 2).removeAll(Arrays.asList("x"));
		assertEquals(Arrays.asList("x", "y", "x"), new ArrayList<>(backing));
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
	void syncHashMapKeySetRemoveReportsAKeyWithANullValue() {
		SyncHashMap<String, String> map = new SyncHashMap<>();
		map.put("a", null);
		assertTrue(map.keySet().remove("a"));
		assertFalse(map.containsKey("a"));
	}
}
