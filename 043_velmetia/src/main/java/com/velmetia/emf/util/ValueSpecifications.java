package com.velmetia.emf.util;

import org.eclipse.uml2.uml.LiteralBoolean;
import org.eclipse.uml2.uml.LiteralInteger;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.ValueSpecification;

/**
 * Creates UML value specifications from the text the user enters as a value.
 */
public final class ValueSpecifications {
	private ValueSpecifications() {
	}

	/**
	 * "true" and "false" (in any case) give a boolean literal, a whole number an integer literal,
	 * and any other text a string literal holding the text.
	 */
	public static ValueSpecification parseValueSpecification(String text) {
		String trimmed = text.trim();
		if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed)) {
			LiteralBoolean result = UMLFactory.eINSTANCE.createLiteralBoolean();
			result.setValue(Boolean.parseBoolean(trimmed));
			return result;
		}
		try {
			int value = Integer.parseInt(trimmed);
			LiteralInteger result = UMLFactory.eINSTANCE.createLiteralInteger();
			result.setValue(value);
			return result;
		} catch (NumberFormatException e) {
			LiteralString result = UMLFactory.eINSTANCE.createLiteralString();
			result.setValue(text);
			return result;
		}
	}
}
