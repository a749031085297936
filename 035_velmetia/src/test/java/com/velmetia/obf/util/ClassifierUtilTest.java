package com.velmetia.obf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

import com.velmetia.obf.util.ClassifierUtil.EndOwnership;

/**
 * Where the ends of a new association go: each end is an attribute of the opposite classifier,
 * unless that classifier stands outside the diagram's model.
 */
class ClassifierUtilTest {

	@Test
	void anEndThatAClassifierOutsideTheModelWouldOwnIsOwnedByTheAssociation() {
		Model model = UMLFactory.eINSTANCE.createModel();
		Class order = model.createOwnedClass("Order", false);
		Interface item = (Interface) model.createOwnedType("Item", UMLFactory.eINSTANCE.getUMLPackage().getInterface());
		Model library = UMLFactory.eINSTANCE.createModel();
		Class date = library.createOwnedClass("Date", false);
		ClassifierUtil util = ClassifierUtil.getInstance();

		assertEquals(EndOwnership.CLASSIFIERS_OWN_ENDS, util.getEndOwnership(model, order, item));
		assertEquals(EndOwnership.ASSOCIATION_OWNS_SOURCE_END, util.getEndOwnership(model, order, date));
		assertEquals(EndOwnership.ASSOCIATION_OWNS_TARGET_END, util.getEndOwnership(model, date, order));

		// a classifier's attributes are derived; the end joins the attributes that it owns
		Property end = UMLFactory.eINSTANCE.createProperty();
		ClassifierUtil.getOwnedAttributes(item).add(end);
		assertSame(item, end.getOwner());
		assertEquals(1, item.getAttributes().size());
	}
}
