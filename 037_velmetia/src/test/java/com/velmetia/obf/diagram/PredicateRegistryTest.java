package com.velmetia.obf.diagram;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.uml.diagrams.classifier.ClassifierFactory;

import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

/**
 * The filters of the class diagram's mapping rules: under which diagram element a property becomes
 * an attribute (PropertyEndMatcher) and under which an association end (PropertyAssociationMatcher).
 */
class PredicateRegistryTest {

	@Test
	void aPropertyIsAnAttributeInAClassNodeAndOnlyAnAssociationsEndIsAnEndOfAnAssociationEdge() {
		Model model = UMLFactory.eINSTANCE.createModel();
		org.eclipse.uml2.uml.Class order = model.createOwnedClass("Order", false);
		org.eclipse.uml2.uml.Class customer = model.createOwnedClass("Customer", false);
		Property number = order.createOwnedAttribute("number", null);
		Property end = order.createAssociation(true, AggregationKind.NONE_LITERAL, "customer", 1, 1, customer, false,
				AggregationKind.NONE_LITERAL, "orders", 0, -1).getMemberEnd("customer", null);
		Object classNode = ClassifierFactory.eINSTANCE.createClass();
		Object edge = ClassifierFactory.eINSTANCE.createAssociationEndPair();
		PredicateRegistry.PropertyEndMatcher attribute = new PredicateRegistry.PropertyEndMatcher();
		PredicateRegistry.PropertyAssociationMatcher associationEnd = new PredicateRegistry.PropertyAssociationMatcher();

		assertTrue(attribute.accepts(number, classNode));
		assertTrue(attribute.accepts(end, classNode));
		assertFalse(attribute.accepts(end, edge));
		assertFalse(attribute.accepts(order, classNode));
		assertTrue(associationEnd.accepts(end, edge));
		assertFalse(associationEnd.accepts(number, edge));
		assertFalse(associationEnd.accepts(end, classNode));
	}
}
