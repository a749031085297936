/*
 * Declares unwrap on a value and lookup for a node's named field.
 */
package com.velmetia.obf.reflect;

public interface ValueAccessor {
	Object unwrap(Object value);
	Object lookup(Object node, String fieldName, Object value);
}
