package com.velmetia.obf.changes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;

/**
 * An adapter that fires nothing. Subclasses override the kind of change they handle.
 */
public abstract class AbstractAdapter<T> implements Adapter<T> {

    public void firePropertyChange(final T object, final PropertyChangeEvent evt) {
    }

    public void vetoableChange(final T object, final PropertyChangeEvent evt) throws PropertyVetoException {
    }
}
