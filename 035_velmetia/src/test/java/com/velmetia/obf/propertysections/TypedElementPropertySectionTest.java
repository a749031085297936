package com.velmetia.obf.propertysections;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.TypedElement;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

/**
 * The type field of several selected elements: it shows a type only where all of them have it.
 */
class TypedElementPropertySectionTest {

	@Test
	void anUntypedElementBeforeTypedOnesShowsNoCommonType() {
		Model shop = UMLFactory.eINSTANCE.createModel();
		shop.setName("shop");
		org.eclipse.uml2.uml.Class product = shop.createOwnedClass("Product", false);
		Property untyped = UMLFactory.eINSTANCE.createProperty();
		Property typed = UMLFactory.eINSTANCE.createProperty();
		typed.setType(product);

		assertEquals("", new TypedElementPropertySection().getQualifiedNameOf(Arrays.<TypedElement> asList(untyped, typed)));
	}
}
