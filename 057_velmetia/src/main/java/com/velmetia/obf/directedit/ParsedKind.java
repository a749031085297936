package com.velmetia.obf.directedit;

/**
 * Represents the kind of element that was parsed.
 */
public enum ParsedKind {
	CLASSNAME,

	ATTRIBUTE, OPERATION,

	STEREOTYPE,

	PACKAGE,

	/**
	 * ParsedElement uses ElementKind rather than this enum for its kind.
	 */
	NONE
}
