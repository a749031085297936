package com.velmetia.obf.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

/**
 * The refactorings of the diagram's context menu on associations: swap the reading direction,
 * merge two one-way associations between the same classifiers into one.
 */
class AssociationRefactoringsTest {

	private final Model model = UMLFactory.eINSTANCE.createModel();
	private final Class order = model.createOwnedClass("Order", false);
	private final Class item = model.createOwnedClass("Item", false);

	/** A one-way association: the navigable end typed by target is an attribute of source. */
	private static Association oneWay(Class source, Class target, String name) {
		return source.createAssociation(true, AggregationKind.NONE_LITERAL, name, 0, -1, target, false,
				AggregationKind.NONE_LITERAL, name + "Owner", 0, 1);
	}

	@Test
	void swappingTheReadingDirectionReversesTheEnds() {
		Association association = oneWay(order, item, "items");
		Property first = association.getMemberEnds().get(0);
		Property second = association.getMemberEnds().get(1);

		new SwapReadingDirectionCommand(new SwapReadingDirectionCommand.Input(association)).doExecute(null, null);

		assertEquals(List.of(second, first), association.getMemberEnds());
	}

	@Test
	void twoOneWayAssociationsMergeIntoOneAndOnlyThoseDo() {
		Association kept = oneWay(order, item, "items");
		Association merged = oneWay(item, order, "order");
		Property items = order.getOwnedAttribute("items", null);
		Property orderEnd = item.getOwnedAttribute("order", null);

		IStatus status = new MergeAssociationsOperation(new MergeAssociationsOperation.Parameters(kept, merged)).doExecute(null, null);

		assertTrue(status.isOK(), status.getMessage());
		assertSame(merged, items.getAssociation());
		assertTrue(merged.getMemberEnds().containsAll(List.of(items, orderEnd)));
		assertEquals(2, merged.getMemberEnds().size());
		assertNull(kept.getOwner());

		// an association navigable both ways is no one-way association: nothing changes
		Association twoWay = order.createAssociation(true, AggregationKind.NONE_LITERAL, "lines", 0, -1, item, true,
				AggregationKind.NONE_LITERAL, "owner", 0, 1);
		Association other = oneWay(item, order, "source");
		status = new MergeAssociationsOperation(new MergeAssociationsOperation.Parameters(twoWay, other)).doExecute(null, null);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(2, twoWay.getMemberEnds().size());
		assertSame(model, twoWay.getOwner());
	}
}
