package com.velmetia.uml.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A binding evaluated into the list that holds it.
 */
class ElementBindingTest {

	@Test
	void aSecondEvaluationLeavesTheListAsTheFirstMadeIt() {
		final Object element = new Object();
		ElementBinding binding = new ElementBinding(null) {
			@Override
			public boolean accepts(String feature) {
				return true;
			}

			@Override
			protected Object compute(InfoNode node, LoadState loadState, ResolverContext context) {
				return element;
			}
		};
		List<Object> list = new ArrayList<Object>();
		list.add("before");
		list.add(binding);
		binding.setHolder(new ObjectValue(list));

		assertSame(element, binding.evaluate(null, null, null));
		assertSame(element, binding.evaluate(null, null, null));

		assertEquals(2, list.size());
		assertSame(element, list.get(1));
	}
}
