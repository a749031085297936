package com.velmetia.obf.stereotypes;

import org.eclipse.uml2.uml.NamedElement;

/**
 * Stereotype helpers of the reverse engine's handlers.
 */
public final class StereotypeUtil {

	private StereotypeUtil() {
	}

	/**
	 * The element that carries the name of the given one. A UML element carries its own name (a
	 * stereotype application has no name of its own to carry).
	 */
	public static NamedElement getNamed(NamedElement element) {
		return element;
	}
}
