/*
 * Adapts a remote iterator for local iteration, resolving its class handler from the iterator
 * object itself through the feature access module.
 */
package com.velmetia.debug.js;

import com.velmetia.features.FeatureAccessModule;

public class ObjectIterator extends JdiIteratorAdapter<Object> {
	public ObjectIterator(Object javaIterator, FeatureAccessModule featureAccessModule) throws ClassNotFoundException, NoSuchMethodException {
		super(javaIterator, featureAccessModule.getClassHandler(javaIterator), featureAccessModule);
	}

}
