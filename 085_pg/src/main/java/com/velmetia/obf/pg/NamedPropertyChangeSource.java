/*
 * Adds registration of listeners for a single named property on top of PropertyChangeSource.
 */
package com.velmetia.obf.pg;

import java.beans.PropertyChangeListener;

public interface NamedPropertyChangeSource
		extends PropertyChangeSource
{
	void addPropertyChangeListener( String propertyName, PropertyChangeListener listener );
	
	void removePropertyChangeListener( String propertyName, PropertyChangeListener listener );
}
