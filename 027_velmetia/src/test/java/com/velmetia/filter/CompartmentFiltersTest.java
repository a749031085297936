package com.velmetia.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.ast.TextNode;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.compartment.EngineCompartment;
import com.velmetia.obf.model.CodegenModel;
import com.velmetia.obf.result.TestResultNode;
import com.velmetia.obf.result.TestResultNode.TestCompartment;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.TerminalElement;

import org.junit.jupiter.api.Test;

/**
 * The viewer's node filters walk up from a node's compartment: containment matches the given
 * container there or above, the owned target an element built from the given template there or
 * above.
 */
class CompartmentFiltersTest {

	static class ModelCompartment extends TestCompartment implements CodegenModel {
	}

	@Test
	void bothFiltersLookAtTheNodesCompartmentAndThoseAboveIt() throws Exception {
		ModelCompartment top = new ModelCompartment(), sibling = new ModelCompartment();
		TestCompartment middle = new TestCompartment(), inner = new TestCompartment();
		middle.parent = top;
		inner.parent = middle;
		TestResultNode node = new TestResultNode("node");
		node.compartment = inner;

		assertTrue(new ContainmentFilter(top).matches(node));
		assertFalse(new ContainmentFilter(sibling).matches(node));

		// an element of a template's text node
		TextNode template = new TextNode();
		Element2 built = new TerminalElement();
		built.setSymbol(template);
		assertFalse(new OwnedTargetFilter(template).matches(node));
		middle.elements.add(built);
		assertTrue(new OwnedTargetFilter(template).matches(node));
	}

	@Test
	void anEngineCompartmentIsTheSameContainerForTheSameProcessor() {
		TreeNode outer = new TreeNode(), inner = new TreeNode();
		inner.setParent(outer);
		TestResultNode node = new TestResultNode("node");
		node.compartment = new EngineCompartment(inner);

		// the element filter's model is the compartment the tree lists, made afresh from its processor
		assertTrue(new ContainmentFilter(new EngineCompartment(outer)).matches(node));
		assertFalse(new ContainmentFilter(new EngineCompartment(new TreeNode())).matches(node));
	}
}
