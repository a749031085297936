package com.velmetia.multimap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class UniqueListTest {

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
