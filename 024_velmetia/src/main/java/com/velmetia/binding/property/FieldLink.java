package com.velmetia.binding.property;

import com.velmetia.obf.binding.Binder;

import com.velmetia.binding.PropertyEvents;

import java.util.NoSuchElementException;

/**
 * Change handler that reads and writes a single field value and fires the matching events.
 *
 * @param <Target> Type of the object holding the field
 * @param <Source> Source field type
 */
public abstract class FieldLink<Target, Source> implements Binder<Target, Source> {

    protected final Property<Target, Source> property;

    public FieldLink(Property<Target, Source> property) {
        this.property = property;
    }

    protected abstract Source get(Target source);

    protected abstract void set(Target source, Source value);

    @Override
    public void attach(Target target, Source value, String prop)
            throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException {
        // Read before writing so the event carries the previous value.
        Source old = get(target);
        set(target, value);
        PropertyEvents.firePlainChange(target, property, old, value);
    }

    @Override
    public void detach(Target target, Source value, String prop)
            throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException {
        Source old = get(target);
        // Identity comparison: an equal but distinct object does not match and gives
        // NoSuchElementException. On a match the field is set to null.
        if (old == value) {
            set(target, null);
            PropertyEvents.clearNotify(target, property, old, value);
        } else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public void beforeAttach(Target target, Source value, String prop)
            throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException {
        // Does not write the field; it only hands the current and requested values to
        // PropertyEvents. beforeDetach works the same way.
        Source old = get(target);
        PropertyEvents.clearChecked(target, property, old, value);
    }

    @Override
    public void beforeDetach(Target target, Source value, String prop)
            throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException {
        Source old = get(target);
        PropertyEvents.clearVetoable(target, property, old, value);
    }

}
