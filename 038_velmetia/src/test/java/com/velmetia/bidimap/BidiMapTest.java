package com.velmetia.bidimap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.ListIterator;

import org.junit.jupiter.api.Test;

class BidiMapTest {

	@Test
	void multimapHoldsAKeysCollectionOnlyWhileItHasValues() {
		CollectionMultimap.HashSetMultimap<String, Integer> sets = new CollectionMultimap.HashSetMultimap<>(String.class);
		CollectionMultimap.ListMultimap<String, Integer> lists = new CollectionMultimap.ListMultimap<>(String.class);

		for (WeakCollectionMultimap<String, Integer, ? extends Collection<Integer>> map : java.util.Arrays.asList(sets, lists)) {
			Collection<Integer> values = map.getCollection("a");
			values.add(1);
			assertEquals(1, map.size());
			assertTrue(map.allValues().contains(1));

			values.remove(1);
			assertEquals(0, map.size());
			assertSame(values, map.getCollection("a"));
		}
	}

	@Test
	void clearingTheEntrySetAlsoClearsTheReverseIndex() {
		BiMap<String, Integer> map = new BiMap<>(new HashMap<String, Integer>());
		map.put("a", 1);

		map.entrySet().clear();

		assertTrue(map.isEmpty());
		assertNull(map.keyOf(1));
	}

	@Test
	void addAllAtAnIndexKeepsTheGivenOrder() {
		UniqueList<String> list = new UniqueList<>();
		list.addAll(Arrays.asList("a", "b"));

		list.addAll(0, Arrays.asList("a", "c"));

		assertEquals(Arrays.asList("a", "c", "b"), list);
	}

	@Test
	void removeAfterSettingAnEarlierValueRemovesThatValue() {
		UniqueList<String> list = new UniqueList<>();
		list.addAll(Arrays.asList("a", "b", "c"));
		ListIterator<String> it = list.listIterator();
		it.next();
		it.next();

		it.set("a");
		it.remove();

		assertEquals(Arrays.asList("c"), list);
		assertTrue(list.contains("c"));

		// The same at the end of the list.
		list.addAll(Arrays.asList("a", "b"));
		it = list.listIterator();
		it.next();
		it.next();
		it.next();
		it.set("c");
		it.remove();

		assertEquals(Arrays.asList("a"), list);
	}

	@Test
	void changesThroughASubListKeepTheParentUnique() {
		UniqueList<String> list = new UniqueList<>();
		list.addAll(Arrays.asList("a", "b", "c"));

		list.subList(0, 2).remove("a");
		list.subList(0, 1).add("d");

		assertFalse(list.contains("a"));
		assertTrue(list.contains("d"));
		assertThrows(IllegalArgumentException.class, () -> list.subList(0, 1).add("c"));
		assertEquals(Arrays.asList("b", "d", "c"), list);
	}
}
