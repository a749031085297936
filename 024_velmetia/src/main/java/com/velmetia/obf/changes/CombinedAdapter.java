package com.velmetia.obf.changes;

import com.velmetia.vetoable.VetoableTargetListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;

/**
 * An Adapter for combining a PropertyChangeFirer and a VetoableTargetListener.
 *
 * <p><ul> <li>Both adapters can be of different type argument sub types of T. <li>The PropertyChangeFirer only receives {@link #firePropertyChange(Object, PropertyChangeEvent)}. <li>The VetoableTargetListener only receives
 * {@link #vetoableChange(Object, PropertyChangeEvent)}.</ul></p>
 *
 */
public class CombinedAdapter<T> implements Adapter<T> {

    /**
     * Both must be non-null, because the fire methods delegate without a check.
     */
    private final PropertyChangeFirer<? super T> propertyAdapter;
    private final VetoableTargetListener<? super T> vetoableAdapter;

    public CombinedAdapter(final PropertyChangeFirer<? super T> propertyAdapter, final VetoableTargetListener<? super T> vetoableAdapter) {
        this.propertyAdapter = propertyAdapter;
        this.vetoableAdapter = vetoableAdapter;
    }

    /**
     * Only the vetoable firer sees vetoable events, and a PropertyVetoException from it reaches
     * the caller.
     */
    public void vetoableChange(final T object, final PropertyChangeEvent evt) throws PropertyVetoException {
        vetoableAdapter.vetoableChange(object, evt);
    }

    public void firePropertyChange(final T object, final PropertyChangeEvent evt) {
        propertyAdapter.firePropertyChange(object, evt);
    }
}
