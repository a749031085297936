package com.velmetia.obf.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.junit.jupiter.api.Test;

/**
 * The classifier kind refactorings on the model alone (no editor): the classifier is replaced by
 * one of the other kind in its place, with its features, and what referred to it refers to the new
 * one.
 */
class ConvertClassifierKindTest {

	private final Model model = UMLFactory.eINSTANCE.createModel();
	private final Class order = model.createOwnedClass("Order", true);
	private final Class invoice = model.createOwnedClass("Invoice", false);

	@Test
	void aClassBecomesAnInterfaceInItsPlaceWithItsFeaturesAndReferences() throws Exception {
		Property id = order.createOwnedAttribute("id", null);
		order.createOwnedOperation("total", null, null);
		Property ref = invoice.createOwnedAttribute("order", order);

		new ConvertToInterfaceOperation(new ConvertToInterfaceOperation.Parameters(order, null, null)).doExecute(null, null);

		Interface converted = (Interface) model.getPackagedElements().get(0);
		assertEquals("Order", converted.getName());
		assertTrue(converted.isAbstract());
		assertSame(converted, id.getOwner());
		assertEquals("total", converted.getOwnedOperations().get(0).getName());
		assertSame(converted, ref.getType());
		assertNull(order.eContainer());
	}

	@Test
	void aClassWithAnAssociationIsNoDataTypeButOneWithoutBecomesAnEnumeration() throws Exception {
		order.createAssociation(true, AggregationKind.NONE_LITERAL, "invoices", 0, -1, invoice, true,
				AggregationKind.NONE_LITERAL, "order", 0, 1);

		IStatus status = new ConvertToDataTypeOperation(new ConvertToDataTypeOperation.Parameters(order, null, null)).doExecute(null, null);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertSame(order, model.getPackagedElements().get(0));

		Class plain = model.createOwnedClass("Kind", false);
		status = new ConvertToDataTypeOperation(new ConvertToDataTypeOperation.Parameters(plain, null, null, UMLPackage.Literals.ENUMERATION))
				.doExecute(null, null);
		assertTrue(status.isOK());
		assertTrue(model.getPackagedElement("Kind") instanceof Enumeration);
	}
}
