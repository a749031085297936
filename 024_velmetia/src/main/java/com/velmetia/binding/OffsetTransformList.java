/*
 * Wraps a slice of a PropertyList so that the index in each change event it raises is shifted into
 * the coordinates of the list it was cut from. slice builds a new OffsetTransformList over the
 * backing collection's subList and passes fromIndex as the offset. When the descriptor has a
 * filter, OffsetTransform stands in for it and hands back an OffsetListener. OffsetListener
 * rebuilds each PropertyChangeEvent with its old and new IndexedEntry values moved up by the
 * offset, then forwards the event to the original filter.
 */
package com.velmetia.binding;

import com.velmetia.binding.api.ChainList;
import com.velmetia.binding.api.Relation;
import com.velmetia.obf.binding.Binder;
import com.velmetia.binding.property.Property;
import com.velmetia.multimap.IndexedEntry;
import com.velmetia.obf.changes.Adapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.List;

final class OffsetTransformList<Source, Target> extends PropertyList<Source, Target>
{
    OffsetTransformList(
            PropertyList<Source, Target> base, int offset,
            List<Target> target)
            throws NullPointerException
    { super(target, base.source, withOffset(base.descriptor, offset)); }

    /**
     * If getFilter() is null there is no listener to forward to, so the property is reused as is.
     * Slicing a slice wraps the already-wrapped filter again, so the offsets add up: slice(2,8)
     * then slice(1,3) turns index 0 into 0+1 and then 1+2, so the first list hears index 3.
     */
    @SuppressWarnings("unchecked")
    private static <S, T> Property<S, T> withOffset(Property<S, T> property, int offset)
    { return property.getFilter() == null ? property : new OffsetTransform(property, offset); }

    @Override
    public ChainList<Source, Target> slice(int fromIndex, int toIndex)
    { return new OffsetTransformList(this, fromIndex, ((List<Target>) collection).subList(fromIndex, toIndex)); }

    @Override
    public List subList(int fromIndex, int toIndex)
    { return slice(fromIndex, toIndex); }

    /**
     * Forwards every call to the wrapped property except getFilter, which returns the
     * index-shifting listener.
     */
    private static class OffsetTransform<S, T> implements Property<S, T>
    {
        private final Property<S, T> delegate;
        private final Adapter<? super S> offsetListener;

        OffsetTransform(Property<S, T> base, int offset)
        {
            delegate = base;
            offsetListener = new OffsetListener(base.getFilter(), offset);
        }

        @Override
        public Binder<T, S> getReverseLink()
        { return delegate.getReverseLink(); }

        @Override
        public Adapter<? super S> getFilter()
        { return offsetListener; }

        @Override
        public String getPropertyName()
        { return delegate.getPropertyName(); }

        @Override
        public Binder<S, T> getLink()
        { return delegate.getLink(); }

        @Override
        public Relation<S, ?, T> getBinding(S source)
        { return delegate.getBinding(source); }
    }

    private static class OffsetListener<T> implements Adapter<T>
    {
        private final Adapter<? super T> listener;
        private final int offset;

        OffsetListener(Adapter<? super T> listener, int offset)
        {
            this.listener = listener;
            this.offset = offset;
        }

        @Override
        public final void firePropertyChange(T value, PropertyChangeEvent event)
        { listener.firePropertyChange(value, shiftEvent(event)); }

        @Override
        public final void vetoableChange(T value, PropertyChangeEvent event)
            throws PropertyVetoException
        { listener.vetoableChange(value, shiftEvent(event)); }

        /**
         * Keeps the event's source and property name. It expects both the old and the new value to
         * be non-null IndexedEntry instances.
         */
        private PropertyChangeEvent shiftEvent(PropertyChangeEvent event)
        {
            return new PropertyChangeEvent(
                event.getSource(),
                event.getPropertyName(),
                shiftEntry((IndexedEntry) event.getOldValue()),
                shiftEntry((IndexedEntry) event.getNewValue()));
        }

        /**
         * With an offset of 2, an entry at index 0 is passed on as index 2, and its value is kept.
         */
        private IndexedEntry shiftEntry(IndexedEntry entry)
        { return new ConstantProperty(entry.getIndex() + offset, entry.getValue()); }
    }
}
