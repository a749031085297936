package com.velmetia.obf.store;

/**
 * What a change store entry names.
 */
public enum ChangeKind {
	/**
	 * A named model element, by its qualified name.
	 */
	NAMED_ELEMENT
}
