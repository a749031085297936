package com.velmetia.diagrams;

/**
 * The compartments in which a node shows its child elements.
 */
public enum ChildKind {
	ATTRIBUTES,
	OPERATIONS,
	NESTED_CLASSIFIERS,
	OWNED_ELEMENTS
}
