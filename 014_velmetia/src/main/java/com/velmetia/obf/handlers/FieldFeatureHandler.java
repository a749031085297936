/*
 * Field handler backed by a reflective Field from getField2, which getAccessibleObject returns
 * unless an implementation overrides it.
 */
package com.velmetia.obf.handlers;

import com.velmetia.features.FieldHandler;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;

public interface FieldFeatureHandler extends FieldHandler, AccessibleFeatureHandler {

	Field getField2();

	@Override
	default AccessibleObject getAccessibleObject() {
		return getField2();
	}
}
