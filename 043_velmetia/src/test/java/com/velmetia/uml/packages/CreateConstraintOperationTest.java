package com.velmetia.uml.packages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

/**
 * The constraint that the create-constraint operation makes constrains the element it was asked
 * for, in the namespace given.
 */
class CreateConstraintOperationTest {

	@Test
	void constraintConstrainsTheRequestedElement() throws Exception {
		Model model = UMLFactory.eINSTANCE.createModel();
		Class order = model.createOwnedClass("Order", false);

		CreateConstraintOperation create = new CreateConstraintOperation(
				new CreateConstraintOperation.CreateConstraintRequest(order, order, "positiveTotal"));
		create.doExecute(null, null);

		Constraint constraint = create.getResult();
		assertEquals(order, constraint.getContext());
		assertEquals(List.of(order), constraint.getConstrainedElements());
	}
}
