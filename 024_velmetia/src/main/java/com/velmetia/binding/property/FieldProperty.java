package com.velmetia.binding.property;

import com.velmetia.obf.binding.Binder;

import com.velmetia.binding.AbstractBindableProperty;
import com.velmetia.binding.api.PropertyCell;
import com.velmetia.binding.api.Relation;
import com.velmetia.obf.changes.Adapter;

/**
 * Property backed by a single field value
 *
 * @param <Target> Field value type
 * @param <Source> Type of property holder
 */
public abstract class FieldProperty<Source, Target> extends LinkedProperty<Source, Target> {

    public FieldProperty(String propertyName, Adapter<? super Source> filter, Property<Target, Source> reverse) {
        super(propertyName, filter, null, reverse);
    }

    public FieldProperty(String propertyName, Adapter<? super Source> filter) {
        // The cast selects the Binder constructor over the one taking a reverse Property,
        // which a bare null would make ambiguous.
        super(propertyName, filter, (Binder<Source, Target>) null);
    }

    protected abstract Target get(Source source);

    protected abstract void set(Source source, Target value);

    @Override
    protected Binder<Source, Target> createLink() {
        // Both constructors pass a null link, so getLink returns this adapter.
        return new FieldLinkAdapter();
    }

    @Override
    public PropertyCell<Source, ?, Target> getCell(Source source) {
        // A new cell is built on every call; it stores no value and reads and writes the field
        // through this property.
        return new AbstractBindableProperty<Source, Target>(source, this) {

            @Override
            protected Target store(Target newValue, Object extra) {
                // Returns the value from before the write, read through the cell's own get.
                Object oldValue = get();
                FieldProperty.this.set(source, newValue);
                return (Target) oldValue;
            }

            @Override
            public Target get() {
                // Qualified because the cell's own get() hides the outer get(Source).
                return FieldProperty.this.get(source);
            }

        };
    }

    @Override
    public Relation getBinding(Object source) {
        return getCell((Source) source);
    }

    /**
     * FieldLink that reads and writes through this property
     */
    private final class FieldLinkAdapter extends FieldLink<Source, Target> {

        FieldLinkAdapter() {
            super(FieldProperty.this);
        }

        @Override
        protected Target get(Source source) {
            return FieldProperty.this.get(source);
        }

        @Override
        protected void set(Source source, Target value) {
            FieldProperty.this.set(source, value);
        }

    }

}
