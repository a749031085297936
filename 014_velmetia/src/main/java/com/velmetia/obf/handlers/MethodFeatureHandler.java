/*
 * Method handler backed by a reflective Method; getAccessibleObject returns getMethod's result
 * unless an implementation overrides it.
 */
package com.velmetia.obf.handlers;

import com.velmetia.features.MethodHandler;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;

public interface MethodFeatureHandler extends MethodHandler, AccessibleFeatureHandler {

	Method getMethod();
	@Override
	default AccessibleObject getAccessibleObject() {
		return getMethod();
	}

}
