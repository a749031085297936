/*
 * Adds the reverse direction to AbstractProperty: subclasses name the reverse Property, and the
 * reverse change handler is read from that property's getLink. Static helpers turn a relation,
 * collection or map into a PropertyCell for subclass code.
 */
package com.velmetia.binding.property;

import com.velmetia.obf.binding.Binder;

import com.velmetia.binding.api.PropertyCell;
import com.velmetia.binding.api.Relation;
import com.velmetia.obf.changes.Adapter;

import java.util.Collection;
import java.util.Map;

/**
 * Abstract implementation of a bi-directional property relationship
 *
 * @param <Source> Source Type
 * @param <Target> Target Type
 */
public abstract class ChainedProperty<Source, Target>
        extends AbstractProperty<Source, Target> implements BidirectionalProperty<Source, Target> {

    public ChainedProperty(String propertyName, Adapter<? super Source> filter) {
        super(propertyName, filter);
    }

    public ChainedProperty(String propertyName, Adapter<? super Source> filter, Binder<Source, Target> link) {
        super(propertyName, filter, link);
    }

    @Override
    public abstract Property<Target, Source> getReverseProperty();

    @Override
    public Binder<Target, Source> getReverseLink() {
        // Delegates each time, so a reverse property created with no handler builds its own
        // through its createLink on first use.
        return getReverseProperty().getLink();
    }

    @Override
    public abstract PropertyCell<Source, ?, Target> getCell(Source source);

    protected static <S, T> PropertyCell<S, ?, T> asCell(Relation<S, ?, T> binding) {
        return (PropertyCell<S, ?, T>) binding;
    }

    /**
     * The source argument is not checked, unlike in asCollectionCell and asMapCell; it only fixes
     * the type parameter S.
     */
    protected static <S, T> PropertyCell<S, ?, T> asCellOf(S source, Relation<S, ?, T> binding) {
        return (PropertyCell<S, ?, T>) binding;
    }

    /**
     * Requires that the cell belongs to the given source by reference identity; a cell of another
     * object, even an equal one, gives IllegalArgumentException, and a collection that is not a
     * PropertyCell fails the cast with ClassCastException.
     */
    protected static <S, T> PropertyCell<S, ?, T> asCollectionCell(S source, Collection<T> coll) {
        PropertyCell<S, ?, T> cell = (PropertyCell<S, ?, T>) coll;
        if (cell.getSource() == source) {
            return cell;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Same identity check as asCollectionCell, for cells exposed as maps.
     */
    protected static <S, T> PropertyCell<S, ?, T> asMapCell(S source, Map<?, T> map) {
        PropertyCell<S, ?, T> cell = (PropertyCell<S, ?, T>) map;
        if (cell.getSource() == source) {
            return cell;
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public Relation getBinding(Object source) {
        return getCell((Source) source);
    }
}
