/*
 * Constructor handler backed by a reflective Constructor; getAccessibleObject returns that same
 * Constructor by default, so implementations only supply getConstructor.
 */
package com.velmetia.obf.handlers;

import com.velmetia.features.ConstructorHandler;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;

public interface ConstructorFeatureHandler extends ConstructorHandler, AccessibleFeatureHandler {

	Constructor<?> getConstructor();

	@Override
	default AccessibleObject getAccessibleObject() {
		return getConstructor();
	}
}
