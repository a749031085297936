package com.velmetia.presenter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.obf.choice.ChoiceItem;
import com.velmetia.obf.result.TestResultNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The entries of a choice below a result node: its direct children whose rule element calls a
 * macro for that choice.
 */
class TreeElementSourceTest {

	@Test
	void keepsTheChildrenWhoseMacroCallIsForTheChoice() {
		ChoiceItem choice = new ChoiceItem() {}, other = new ChoiceItem() {};
		TestResultNode root = new TestResultNode("root"), first = new TestResultNode("first"),
				plain = new TestResultNode("plain"), elsewhere = new TestResultNode("elsewhere"),
				second = new TestResultNode("second");
		first.macro = second.macro = () -> choice;
		elsewhere.macro = () -> other;
		root.children.addAll(List.of(first, plain, elsewhere, second));

		List<Object> kept = new ArrayList<>();
		for (NodeElementSource entry : new TreeElementSource(root, choice).getElements(FilterMode.ALL))
			kept.add(entry.getElements(FilterMode.ALL).get(0));
		assertEquals(List.of(first, second), kept);
	}
}
