package com.velmetia.diagram.io;

import org.eclipse.uml2.uml.VisibilityKind;

/**
 * This class allows to convert a visibility kind value to it's symbol (+, -, ~,
 * #)
 *
 */
public class VisibilitySymbols {

	/**
	 * Null or any unknown symbol gives PUBLIC.
	 */
	public static VisibilityKind parseVisibility(String visibilitySymbol) {
		// the default is public, when no symbol is found
		VisibilityKind visibility = VisibilityKind.PUBLIC_LITERAL;
		// parse the visibility symbol
		if ("+".equals(visibilitySymbol)) {
			visibility = VisibilityKind.PUBLIC_LITERAL;
		} else if ("~".equals(visibilitySymbol)) {
			visibility = VisibilityKind.PACKAGE_LITERAL;
		} else if ("#".equals(visibilitySymbol)) {
			visibility = VisibilityKind.PROTECTED_LITERAL;
		} else if ("-".equals(visibilitySymbol)) {
			visibility = VisibilityKind.PRIVATE_LITERAL;
		}
		return visibility;
	}

	/**
	 * Inverse of parseVisibility for the four kinds. A null argument throws NullPointerException,
	 * and other kinds give null.
	 */
	public static String toSymbol(VisibilityKind visibility) {
		switch (visibility) {
		case PUBLIC_LITERAL:
			return "+";
		case PRIVATE_LITERAL:
			return "-";
		case PROTECTED_LITERAL:
			return "#";
		case PACKAGE_LITERAL:
			return "~";
		default:
			break;
		}
		return null;
	}
}
