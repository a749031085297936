package com.velmetia.obf.shiftqualifier;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

/**
 * Moving an attribute and an operation to another class (the Model Explorer's drop and cut and
 * paste) takes them from their class into the ones the target owns.
 */
class MoveAttributeOrOperationCommandTest {

	@Test
	void attributeAndOperationMoveToTheTargetClass() throws Exception {
		Class order = UMLFactory.eINSTANCE.createClass();
		Class invoice = UMLFactory.eINSTANCE.createClass();

		new MoveAttributeOrOperationCommand(new MoveElementsCommand.Parameters(
				List.of(order.createOwnedAttribute("total", null), order.createOwnedOperation("ship", null, null)),
				invoice)).doExecute(null, null);

		assertEquals("[0, 0, total, ship]", List.of(order.getOwnedAttributes().size(), order.getOwnedOperations().size(),
				invoice.getOwnedAttributes().get(0).getName(), invoice.getOwnedOperations().get(0).getName()).toString());
	}
}
