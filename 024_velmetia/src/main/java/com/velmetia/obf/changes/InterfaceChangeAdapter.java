/*
 * Adapts objects implementing PropertyChangeInterface: property changes are fired through the
 * support that the object's getPropertyChangeSupport returns, while vetoable changes are dropped
 * because the vetoable support lookup yields null, which VetoableSupportAdapter treats as nothing
 * to fire.
 */
package com.velmetia.obf.changes;

import de.upb.tools.pcs.PropertyChangeInterface;

import java.beans.PropertyChangeSupport;
import java.beans.VetoableChangeSupport;

/**
 * An adapter for {@link PropertyChangeInterface}.
 *
 * <p>Subclasses can override {@link #vetoableSupportOf(PropertyChangeInterface)} and  {@link #changeSupportOf(PropertyChangeInterface)} to customize processing behavior.
 *
 */
public class InterfaceChangeAdapter<T extends PropertyChangeInterface> extends VetoableSupportAdapter {

    public static final InterfaceChangeAdapter INSTANCE = new InterfaceChangeAdapter();

    public static <T extends PropertyChangeInterface> InterfaceChangeAdapter<T> getInstance() {
        return INSTANCE;
    }

    /**
     * Returning null makes the inherited vetoableChange skip firing; subclasses override this to
     * supply a vetoable support.
     */
    protected VetoableChangeSupport vetoableSupportOf(final T pci) {
        return null;
    }

    protected PropertyChangeSupport changeSupportOf(final T pci) {
        return pci.getPropertyChangeSupport();
    }

    /**
     * Objects that are not a PropertyChangeInterface fail this cast with ClassCastException.
     */
    @Override
    protected PropertyChangeSupport changeSupport(final Object object) {
        return changeSupportOf((T) object);
    }

    @Override
    protected VetoableChangeSupport vetoableSupport(Object object) {
        return vetoableSupportOf((T) object);
    }
}
