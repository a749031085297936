package com.velmetia.presenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.result.TestResultNode;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The entries the viewer shows below a result node under each filter mode: the node, then along
 * its chain of single accepted sequential children; two or more accepted ones end the chain as a
 * list entry; a rejected node ends it.
 */
class NodeElementSourceTest {

	@Test
	void aChainIsFlattenedUntilItBranchesOrANodeIsRejected() {
		TestResultNode root = new TestResultNode("root"), next = new TestResultNode("next"),
				left = new TestResultNode("left"), right = new TestResultNode("right");
		root.sequentials.add(next);
		next.sequentials.addAll(List.of(left, right));
		TestResultNode.TestCompartment valid = new TestResultNode.TestCompartment();
		valid.valid = true;
		root.compartment = next.compartment = left.compartment = valid;
		root.complete = next.complete = true;
		right.compartment = new TestResultNode.TestCompartment();

		NodeElementSource source = new NodeElementSource(root);
		List<Object> all = source.getElements(FilterMode.ALL);
		assertEquals(List.of(root, next), all.subList(0, 2));
		// the branch is one list entry, which holds both and is never filtered out
		ListElementSource branch = (ListElementSource) all.get(2);
		assertEquals(3, all.size());
		assertTrue(branch.hasElements(FilterMode.FILTERED));
		assertEquals(2, branch.getElements(FilterMode.ALL).size());
		// only "left" stays valid: the chain goes on to it; neither child completes
		assertEquals(List.of(root, next, left), source.getElements(FilterMode.VALIDS));
		assertEquals(List.of(root, next), source.getElements(FilterMode.COMPLETES));
		// a rejected first node leaves nothing
		assertEquals(List.of(), source.getElements(FilterMode.FILTERED));
	}
}
