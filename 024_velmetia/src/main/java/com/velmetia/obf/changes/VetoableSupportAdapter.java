package com.velmetia.obf.changes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeSupport;

/**
 * An adapter providing abstract functionality to handle {@link VetoableChangeSupport} objects. <p>Vetoable changes are fired through the support returned by {@link #vetoableSupport(Object)}; nothing is fired when it returns <code>null</code>.</p>
 *
 */
public abstract class VetoableSupportAdapter<T> extends PropertyChangeAdapter<T> {

    /**
     * May return null when the object has no vetoable support.
     */
    protected abstract VetoableChangeSupport vetoableSupport(T object);

    /**
     * A PropertyVetoException raised by the support reaches the caller unchanged.
     */
    @Override
    public void vetoableChange(final T object, final PropertyChangeEvent evt) throws PropertyVetoException {
        final VetoableChangeSupport support = vetoableSupport(object);
        if (support != null) support.fireVetoableChange(evt);
    }
}
