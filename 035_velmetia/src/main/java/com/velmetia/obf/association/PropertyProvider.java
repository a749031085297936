package com.velmetia.obf.association;

import org.eclipse.uml2.uml.Property;

/**
 * Provides a property.
 */
public interface PropertyProvider {

	/** get property */
	public Property getProperty();
}
