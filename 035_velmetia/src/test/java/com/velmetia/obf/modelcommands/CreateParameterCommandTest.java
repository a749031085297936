package com.velmetia.obf.modelcommands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

/**
 * Where a parameter created at a place among an operation's IN parameters goes in its owned
 * parameters: after that many IN parameters.
 */
class CreateParameterCommandTest {

	@Test
	void aParameterAtTheInPlaceAfterTwoInParametersGoesAfterThem() {
		Class order = UMLFactory.eINSTANCE.createModel().createOwnedClass("Order", false);
		Operation add = order.createOwnedOperation("add", null, null);
		add.createOwnedParameter("item", null);
		add.createOwnedParameter("count", null);

		assertEquals(2, CreateParameterCommand.computeParameterIndex(add.getOwnedParameters(), 2));
		assertEquals(1, CreateParameterCommand.computeParameterIndex(add.getOwnedParameters(), 1));
	}
}
