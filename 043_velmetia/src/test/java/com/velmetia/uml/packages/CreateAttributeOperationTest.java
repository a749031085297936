package com.velmetia.uml.packages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

/**
 * The attribute that the create-attribute operation makes joins the attributes the classifier owns,
 * appended or at the index asked for.
 */
class CreateAttributeOperationTest {

	@Test
	void attributeJoinsTheClassAtItsIndex() throws Exception {
		Class order = UMLFactory.eINSTANCE.createClass();
		order.createOwnedAttribute("id", null);

		CreateAttributeOperation append = new CreateAttributeOperation(
				new CreateAttributeOperation.CreateAttributeRequest(order, "total", null));
		append.doExecute(null, null);
		CreateAttributeOperation first = new CreateAttributeOperation(
				new CreateAttributeOperation.CreateAttributeRequest(order, "note", null, null, 0, null, "0..1"));
		first.doExecute(null, null);

		assertEquals("[note, id, total]", order.getOwnedAttributes().stream().map(Property::getName).toList().toString());
		assertEquals(1, first.getResult().getUpper());
	}
}
