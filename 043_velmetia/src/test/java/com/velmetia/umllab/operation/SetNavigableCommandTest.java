package com.velmetia.umllab.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

/**
 * An association end made navigable, between two classes of one package, joins the attributes of
 * the class at the other end.
 */
class SetNavigableCommandTest {

	@Test
	void endMadeNavigableJoinsTheOtherEndsClass() {
		Package model = UMLFactory.eINSTANCE.createPackage();
		Class order = model.createOwnedClass("Order", false);
		Class item = model.createOwnedClass("Item", false);
		Association association = order.createAssociation(true, AggregationKind.NONE_LITERAL, "items", 0, -1, item,
				false, AggregationKind.NONE_LITERAL, "order", 1, 1);
		Property orderEnd = association.getMemberEnd("order", order);

		new SetNavigableCommand(new SetNavigableCommand.Arguments(orderEnd, true, null)).doExecute(null, null);

		assertEquals(List.of(orderEnd), item.getOwnedAttributes());
		assertTrue(orderEnd.isNavigable());
	}
}
