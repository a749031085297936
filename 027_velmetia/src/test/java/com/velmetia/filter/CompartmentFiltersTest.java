package com.velmetia.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.element.CodegenElement;
import com.velmetia.obf.model.CodegenModel;
import com.velmetia.obf.result.TestResultNode;
import com.velmetia.obf.result.TestResultNode.TestCompartment;
import com.velmetia.obf.template.TargetTypeNode;
import com.velmetia.obf.template.TemplateNode;

import java.lang.reflect.Constructor;

import org.eclipse.internal.xpand2.model.XpandDefinition;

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

		// a template of the templates view, made as its target type node makes it
		Constructor<TemplateNode> make = TemplateNode.class.getDeclaredConstructor(XpandDefinition[].class,
				XpandDefinition[].class, TargetTypeNode.class);
		make.setAccessible(true);
		TemplateNode template = make.newInstance(new XpandDefinition[0], null, null);
		CodegenElement built = () -> template;
		assertFalse(new OwnedTargetFilter(template).matches(node));
		middle.elements.add(built);
		assertTrue(new OwnedTargetFilter(template).matches(node));
	}
}
