/*
 * Gives a feature handler's underlying reflective member as an AccessibleObject.
 */
package com.velmetia.obf.handlers;

import com.velmetia.features.FeatureHandler;

import java.lang.reflect.AccessibleObject;

public interface AccessibleFeatureHandler extends FeatureHandler {

	AccessibleObject getAccessibleObject();

}
