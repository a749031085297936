package com.velmetia.obf.pg;

import java.beans.PropertyChangeListener;

/**
 * Accepts listeners that hear changes of any property.
 */
public interface PropertyChangeSource
{
	void addPropertyChangeListener( PropertyChangeListener listener );
	
	void removePropertyChangeListener( PropertyChangeListener listener );
	
}
