package com.velmetia.obf.changes;

import java.beans.PropertyChangeEvent;

/**
 * Fires a property change on behalf of an object of type T.
 */
public interface PropertyChangeFirer<T> {

    void firePropertyChange(T object, PropertyChangeEvent evt);
}
