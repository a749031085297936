package com.velmetia.tree.sorting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.obf.result.ResultNode;
import com.velmetia.obf.result.TestResultNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The viewer's sort orders: each comparator puts the result nodes in ascending order of its key.
 */
class SortComparatorTest {

	private static ResultNode node(String name, int length, int terminals, int index, int position) {
		TestResultNode node = new TestResultNode(name);
		node.length = length;
		node.terminals = terminals;
		node.index = index;
		node.position = position;
		return node;
	}

	private final ResultNode a = node("a", 9, 2, 0, 30);
	private final ResultNode b = node("b", 5, 6, 2, 20);
	private final ResultNode c = node("c", 7, 1, 1, 10);

	private String sorted(SortComparator comparator) {
		List<ResultNode> nodes = new ArrayList<>(List.of(a, b, c));
		nodes.sort(comparator);
		return nodes.toString();
	}

	@Test
	void eachComparatorSortsAscendingByItsKey() {
		assertEquals("[b, c, a]", sorted(new SortByLengthComparator()));
		assertEquals("[c, a, b]", sorted(new SortByCountComparator()));
		assertEquals("[a, c, b]", sorted(new SortByIndexComparator()));
		assertEquals("[c, b, a]", sorted(new SortByStartComparator()));
	}
}
