/*
 * Base property that stores a name, an Adapter filter and a Binder change handler, leaving cell
 * lookup and the reverse handler to subclasses. The two-argument constructor builds a
 * WrappedProperty around this property, so every change through getLink is forwarded to the cell
 * that getCell returns for the changed object. The three-argument constructor uses the given
 * handler; if it is null, the first getLink call replaces it with createLink, which throws
 * UnsupportedOperationException unless a subclass overrides it.
 */
package com.velmetia.binding.property;

import com.velmetia.obf.binding.Binder;

import com.velmetia.binding.api.PropertyCell;
import com.velmetia.binding.api.Relation;
import com.velmetia.obf.changes.Adapter;

/**
 * Basic property implementation holding its name, filter and change handler
 *
 * @param <Source> Source property holder
 * @param <Target> Target values stored
 */
public abstract class AbstractProperty<Source, Target> implements CellProperty<Source, Target> {

    private final String propertyName;

    private final Adapter<? super Source> filter;

    private Binder<Source, Target> link;

    public AbstractProperty(String propertyName, Adapter<? super Source> filter) {
        this.propertyName = propertyName;
        this.filter = filter;
        // WrappedProperty only stores this reference; getCell is called later, when a change
        // reaches the handler, after subclass construction has finished.
        this.link = new WrappedProperty<>(this);
    }

    public AbstractProperty(String propertyName, Adapter<? super Source> filter, Binder<Source, Target> link) {
        this.propertyName = propertyName;
        this.filter = filter;
        this.link = link;
    }

    @Override
    public abstract PropertyCell<Source, ?, Target> getCell(Source source);

    @Override
    public abstract Binder<Target, Source> getReverseLink();

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public Binder<Source, Target> getLink() {
        // created lazily when no handler was given
        if (link != null) {
            return link;
        } else {
            // The result is cached, so createLink runs once per property unless it returns null.
            return this.link = createLink();
        }
    }

    protected Binder<Source, Target> createLink() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Adapter<? super Source> getFilter() {
        return filter;
    }

    @Override
    public Relation getBinding(Object source) {
        // The cast to Source is unchecked under erasure, so no type check happens here.
        return getCell((Source) source);
    }
}
