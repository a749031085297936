package com.velmetia.obf.reflect;

import java.util.Iterator;

/**
 * Implemented by a node itself. PropertyAccessor checks for it before using the registry bindings.
 */
public interface FieldProvider {
	/** Whether the field is visible when the registry
	 * has no visibility set for it.
	 */
	boolean isFieldVisible(String fieldName);
	
	/** Supplies the values of a field.
	 * @param fieldName the name of the field
	 * @param fieldClass the type of the field
	 * @return the values, or null to use the registry bindings.
	 */
	Iterator iteratorFor(String fieldName, Class fieldClass);
}
