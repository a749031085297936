package com.velmetia.obf.observable;

import com.velmetia.bidimap.IndexedEntry;
import com.velmetia.obf.binding.Binder;
import com.velmetia.obf.binding.Bindable;
import com.velmetia.obf.link.Linkage;
import com.velmetia.obf.link.LinkList;
import com.velmetia.obf.changes.Adapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.List;

/**
 * A live view of a subsection of a {@link BoundList}.
 * <p/>
 * Events passed to the validator of the source list carry indexes relative
 * to the source list: the offset of this view is added to the indexes of
 * the old and new values of each event.
 *
 * @param <Source> the type of object on which this container depends
 * @param <Target> the type of target objects contained by this container
 * @see BoundList
 * @see java.util.List
 * @see com.velmetia.obf.link.LinkList
 **/
final class OffsetList<Source, Target>
    extends BoundList<Source, Target>
{
    /**
     * Returns a live view of the specified list starting at {@code offset}.
     *
     * @param offset   the position of the first element of this view in the
     *                 source list
     * @param original the source list to wrap in this view
     * @param delegate the portion of {@code original} to include in this
     *                 view
     **/
    OffsetList( final BoundList<Source, Target> original,
                final int offset,
                final List<Target> delegate )
        throws NullPointerException
    {
        // The binding is wrapped before the superclass sees it. Every event the filter receives
        // from this view is then already shifted into source-list indexes. withOffset is static
        // because no instance exists yet at this point.
        super(
            delegate, original.source, withOffset( original.owner, offset
            )
        );
    }

    /**
     * Wraps the specified binding so that its filter receives indexes
     * adjusted by the offset. Bindings without a filter are returned as is.
     *
     * @param engine the binding of the base container
     * @param offset the first index of this view in the base container
     * @return the specified binding, or a wrapper that compensates for the
     * offset
     */
    private static <S, T> Bindable<S, T>
    withOffset( final Bindable<S, T> engine,
                final int offset )
    {
        // A binding without a filter has no indexed events to adjust, so it is shared without
        // wrapping.
        return engine.getFilter() == null ?
            engine :
            new OffsetPropertyAccessor<S, T>( engine, offset );
    }

    /**
     * Returns a view of a subsection of this view.
     *
     * @param from the inclusive start index
     * @param to   the exclusive end index
     **/
    public LinkList<Source, Target> range( final int from, final int to )
    {
        // from and to count from the start of this view, not from the start of the source list.
        // The subList call is made on this view's own delegate.
        return new OffsetList<>(
            this, from, ( (List<Target>) this.delegate ).subList( from, to )
        );
    }

    /**
     * Returns a view of a subsection of this view, as {@link #range(int, int)}
     * does.
     **/
    public List subList( final int from, final int to )
    {
        // The return type is raw so that this method can override List.subList; the result is
        // still a LinkList view.
        return this.range( from, to );
    }

    /**
     * Decorator for a binding which replaces its filter with an
     * {@link OffsetListener}.
     *
     * @param <S> the source data type of the wrapped engine
     * @param <T> the target data type of the wrapped engine
     **/
    private static class OffsetPropertyAccessor<S, T>
        implements Bindable<S, T>
    {
        /**
         * The delegate to which all other invocations are forwarded.
         **/
        private final Bindable<S, T> delegate;
        /**
         * The offset-adjusting filter.
         **/
        private final Adapter<? super S> validator;

        /**
         * Creates a new offset wrapper around the specified delegate.
         *
         * @param delegate the wrapped binding
         * @param offset   the offset of this container in its source
         **/
        OffsetPropertyAccessor( final Bindable<S, T> delegate,
                                final int offset )
        {
            this.delegate = delegate;
            // The wrapped filter is read once, here. getFilter() keeps returning this wrapper from
            // then on.
            this.validator = new OffsetListener<S>(
                delegate.getFilter(), offset
            );
        }

        /**
         * {@inheritDoc}
         **/
        public Binder<T, S> getReverse()
        {
            return this.delegate.getReverse();
        }

        /**
         * {@inheritDoc}
         **/
        public Adapter<? super S> getFilter()
        {
            // This is the only method that differs from the wrapped binding; all the others
            // forward unchanged.
            return this.validator;
        }

        /**
         * {@inheritDoc}
         **/
        public String getName()
        {
            return this.delegate.getName();
        }

        /**
         * {@inheritDoc}
         **/
        public Binder<S, T> getCache()
        {
            return this.delegate.getCache();
        }

        /**
         * {@inheritDoc}
         **/
        public Linkage<S, ?, T> linkFor( final S element )
        {
            return this.delegate.linkFor( element );
        }
    }

    /**
     * A listener wrapper which adds a fixed offset to the indexes of the
     * event values before passing the events to its delegate.
     *
     * @param <T> the data type of the wrapped change observer
     **/
    private static class OffsetListener<T>
        implements Adapter<T>
    {
        /**
         * The delegate receiving the adjusted events.
         **/
        private final Adapter<? super T> listener;
        /**
         * The offset of this list in the source list.
         **/
        private final int offset;

        /**
         * Creates a new offset wrapper using the specified delegate.
         *
         * @param listener the delegate for all changes
         * @param offset   the offset of this container in its parent
         **/
        OffsetListener( final Adapter<? super T> listener,
                        final int offset )
        {
            this.listener = listener;
            this.offset = offset;
        }

        /**
         * {@inheritDoc}
         **/
        public final void firePropertyChange( final T bean,
                                   final PropertyChangeEvent event )
        {
            // Notifications are shifted exactly as vetoable changes are, so both see the same
            // indexes.
            this.listener.firePropertyChange( bean, this.offsetEvent( event ) );
        }

        /**
         * {@inheritDoc}
         **/
        public final void vetoableChange( final T bean,
                                    final PropertyChangeEvent event )
            throws PropertyVetoException
        {
            // A veto from the wrapped filter propagates unchanged to the caller.
            this.listener.vetoableChange( bean, this.offsetEvent( event ) );
        }

        /**
         * Creates a copy of the specified event whose old and new values are
         * adjusted for the offset of this container in the parent list.
         *
         * @param event an event whose values are indexed entries
         * @return a new event with the same source and property name, whose
         * values' indexes have the offset of this view added
         */
        private PropertyChangeEvent
        offsetEvent( final PropertyChangeEvent event )
        {
            // The old and new values must both be IndexedEntry instances, or the cast throws
            // ClassCastException. Source and property name carry over unchanged.
            return new PropertyChangeEvent(
                event.getSource(),
                event.getPropertyName(),
                this.offsetValue( (IndexedEntry<?>) event.getOldValue() ),
                this.offsetValue( (IndexedEntry<?>) event.getNewValue() )
            );
        }

        /**
         * Adds the offset to the index of the specified entry.
         *
         * @param original the entry to adjust
         * @return a new entry with the same value and the adjusted index
         */
        private IndexedEntry offsetValue( final IndexedEntry original )
        {
            // With an offset of 3, an entry at index 2 of this view becomes index 5 of the source
            // list, with the same value. A new entry is built and the original is left unmodified.
            return new ConstantProperty<>(
                original.getIndex() + this.offset, original.getValue()
            );
        }
    }
}
