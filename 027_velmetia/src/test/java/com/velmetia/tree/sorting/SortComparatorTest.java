package com.velmetia.tree.sorting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.obf.result.ResultNode;
import com.velmetia.obf.result.RuleElement;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The viewer's sort orders: each comparator puts the result nodes in ascending order of its key.
 */
class SortComparatorTest {

	private static ResultNode node(String name, int length, int terminals, int index, int position) {
		RuleElement rule = new RuleElement() {
			public int getIndex() { return index; }
			public int getPosition() { return position; }
		};
		return new ResultNode() {
			public int getLength() { return length; }
			public int getTerminalCount() { return terminals; }
			public RuleElement getRuleElement() { return rule; }
			public String toString() { return name; }
		};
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
