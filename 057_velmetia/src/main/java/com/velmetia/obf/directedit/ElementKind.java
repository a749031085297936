package com.velmetia.obf.directedit;

/**
 * Represents the kind of element that was parsed.
 */
public enum ElementKind {

	CLASSNAME,

	ATTRIBUTE,

	OPERATION,

	PARAMETER,

	STEREOTYPE,

	NESTEDCLASSNAME,

	PACKAGE,

	OBJECT, ATTRIBUTEASSIGNMENT,

	/**
	 * Every new ParsedElement starts with this kind.
	 */
	UNKNOWN
}
