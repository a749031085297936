/*
 * Callback told of a proposed change on a given target; throwing PropertyVetoException vetoes it.
 */
package com.velmetia.vetoable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;

public interface VetoableTargetListener<T> {
	public void vetoableChange(T target, PropertyChangeEvent evt) throws PropertyVetoException;
}
