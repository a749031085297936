package com.velmetia.linking;

import java.io.Serializable;

/**
 * The type of a link tuple end as part of the Linking API.
 */
public enum ElementType implements Serializable {
	DIAGRAM("Diagram"), 
	SOURCE("Source"), 
	MODEL("Model"), 

	@Deprecated
	TREE("Tree"), 

	TEMPLATE("Template"), 

	DOCUMENT("Document"), 

	UNKNOWN("Unknown");

	/**
	 * The text that both toString and fromString use.
	 */
	private final String value;

	ElementType(String value) {
		this.value = value;
	}

	/**
	 * Gets the string value of this type.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		return getValue();
	}

	/**
	 * Gets an enum object from the given string.
	 * 
	 * @param text
	 *            The text to convert.
	 * @return The element type or <b>UNKNOWN</b> if the string is
	 *         unknown.
	 */
	public static ElementType fromString(String text) {
		// A null or unmatched text gives UNKNOWN. Matching ignores case, so "diagram" gives
		// DIAGRAM. The deprecated TREE is still parsed.
		if (text != null) {
			if (SOURCE.value.equalsIgnoreCase(text))
				return SOURCE;
			if (DIAGRAM.value.equalsIgnoreCase(text))
				return DIAGRAM;
			if (MODEL.value.equalsIgnoreCase(text))
				return MODEL;
			if (TREE.value.equalsIgnoreCase(text)){
				return TREE;
			}
			if (TEMPLATE.value.equalsIgnoreCase(text))
				return TEMPLATE;
			if (DOCUMENT.value.equalsIgnoreCase(text))
				return DOCUMENT;
			if (UNKNOWN.value.equalsIgnoreCase(text))
				return UNKNOWN;
		}
		return UNKNOWN;
	}
}
