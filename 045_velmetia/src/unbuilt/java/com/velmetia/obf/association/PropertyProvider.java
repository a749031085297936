/*
 * Declares a single accessor for implementors that expose one UML Property.
 */
package com.velmetia.obf.association;

import org.eclipse.uml2.uml.Property;

public interface PropertyProvider
{
   Property getProperty();
}
