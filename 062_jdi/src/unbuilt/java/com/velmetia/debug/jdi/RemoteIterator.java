/*
 * Iterates over a remote iterator object, passing its elements on unchanged; the class handler for
 * the iterator object is looked up when the iterator is constructed.
 */
package com.velmetia.debug.jdi;

import com.velmetia.features.FeatureAccessModule;

public class RemoteIterator extends RemoteIteratorBase<Object> {

	public RemoteIterator(Object object, FeatureAccessModule environment) throws ClassNotFoundException, NoSuchMethodException {
		super(object, environment.getClassHandler(object), environment);
	}
	
}
