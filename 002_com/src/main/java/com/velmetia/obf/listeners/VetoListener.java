package com.velmetia.obf.listeners;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;

/**
 * Checks a change of a relation of an O before it happens; throwing rejects it.
 */
public interface VetoListener<O> {

	void checkChange(Object source, PropertyChangeEvent evt) throws PropertyVetoException;
}
