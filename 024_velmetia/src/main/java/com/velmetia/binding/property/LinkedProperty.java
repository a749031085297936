/*
 * Holds the reverse property, either given at construction or created on the first
 * getReverseProperty call by createReverse, which throws UnsupportedOperationException unless
 * overridden. The handler arguments pass straight through to ChainedProperty.
 */
package com.velmetia.binding.property;

import com.velmetia.obf.binding.Binder;

import com.velmetia.obf.changes.Adapter;

public abstract class LinkedProperty<Source, Target> extends ChainedProperty<Source, Target> {

    /**
     * Not final: it stays null with the first and third constructors until getReverseProperty
     * fills it.
     */
    private Property<Target, Source> reverse;

    public LinkedProperty(String propertyName, Adapter<? super Source> filter) {
        super(propertyName, filter);
    }

    public LinkedProperty(String propertyName, Adapter<? super Source> filter, Property<Target, Source> reverse) {
        super(propertyName, filter);
        this.reverse = reverse;
    }

    public LinkedProperty(String propertyName, Adapter<? super Source> filter, Binder<Source, Target> link) {
        super(propertyName, filter, link);
    }

    public LinkedProperty(String propertyName, Adapter<? super Source> filter, Binder<Source, Target> link, Property<Target, Source> reverse) {
        super(propertyName, filter, link);
        this.reverse = reverse;
    }

    @Override
    public Property<Target, Source> getReverseProperty() {
        if (reverse != null) {
            return reverse;
        } else {
            // Caches the created reverse so later calls return the same instance; a null result
            // makes the next call try createReverse again.
            return this.reverse = createReverse();
        }
    }

    protected Property<Target, Source> createReverse() {
        throw new UnsupportedOperationException();
    }

}
