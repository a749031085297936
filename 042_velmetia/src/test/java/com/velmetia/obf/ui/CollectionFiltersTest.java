package com.velmetia.obf.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

class CollectionFiltersTest {

	@Test
	void removeMatchingSelectionDropsTheMatchesOfTheTypeFromAnOrdinarySelection() {
		IStructuredSelection selection = new StructuredSelection(new Object[] { "a", 1, "bb" });

		IStructuredSelection rest = CollectionFilters.removeMatchingSelection(selection, s -> s.length() == 1, String.class);

		assertEquals(Arrays.asList(1, "bb"), rest.toList());
		assertEquals(Arrays.asList("a", 1, "bb"), selection.toList());
	}

	@Test
	void retainMatchingSelectionKeepsOnlyTheMatchesOfTheType() {
		IStructuredSelection selection = new StructuredSelection(new Object[] { "a", 1, "bb" });

		IStructuredSelection kept = CollectionFilters.retainMatchingSelection(selection, s -> s.length() == 1, String.class);

		assertEquals(Arrays.asList("a"), kept.toList());
	}
}
