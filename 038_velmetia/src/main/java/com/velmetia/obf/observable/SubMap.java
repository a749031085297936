package com.velmetia.obf.observable;

import com.velmetia.bidimap.SortedBidiMap;
import com.velmetia.bidimap.SortedViewMap;
import com.velmetia.obf.link.SortedLinkMap;

import java.util.Comparator;
import java.util.SortedMap;

/**
 * A range view of a {@link SortedBeanMap source container}. Puts and moves
 * with keys outside of the range throw an {@link IllegalArgumentException}.
 *
 * @param <Source> the type of object on which this container depends
 * @param <Key>    the type of the property used by this container for
 *                 arrangement
 * @param <Target> the type of target objects contained by this container
 * @see com.velmetia.obf.link.SortedLinkMap
 * @see SortedBeanMap
 **/
final class SubMap<Source, Key, Target>
    extends SortedBeanMap<Source, Key, Target>
{
    /**
     * A unique object to represent unbounded key parameters when setting the
     * ranges of the properties managed by this map.
     **/
    static final Object UNBOUNDED = new Object()
    {
        // This gives the marker a readable form in debug output instead of the default Object
        // text.
        public String toString()
        {
            return "{unbounded}";
        }
    };

    /**
     * The map from which this view was created.
     **/
    private final SortedBeanMap<Source,Key,Target> parent;
    /**
     * The lower bound, inclusive, or {@link #UNBOUNDED}.
     **/
    private final Key lower;
    /**
     * The upper bound, exclusive, or {@link #UNBOUNDED}.
     **/
    private final Key upper;

    /**
     * Creates a range view of the specified parent container.
     *
     * @param parent the map from which this view is created
     * @param lower  the inclusive lower bound of the range managed by this map
     * @param upper  the exclusive upper bound of the range managed by this map
     * @param delegate the key range map over the full map
     **/
    SubMap( final SortedBeanMap<Source,Key,Target> parent,
            final Key lower,
            final Key upper,
            final SortedMap<Key, Target> delegate )
        throws NullPointerException
    {
        // The delegate already covers only the range. The bounds are kept as well so that puts and
        // moves can be checked before anything reaches the superclass. The view depends on the
        // same source bean and binding context as its parent.
        super( delegate, parent.getSource(), parent.context );
        this.parent = parent;
        this.lower = lower;
        this.upper = upper;
    }

    /**
     * Returns a live view of this container containing all keys which fall
     * before the specified key.
     *
     * @param to the exclusive upper bound of the submap
     **/
    public SortedLinkMap<Source, Key, Target> headMapView( final Key to )
    {
        // The lower bound carries over from this view. A view over [10, 30) asked for a head at 20
        // checks [10, 20).
        return new SubMap<>(
            this.parent,
            this.lower,
            to,
            ( (SortedMap<Key,Target>) this.delegate ).headMap( to )
        );
    }

    /**
     * Returns a live view of this container containing all keys from
     * {@code from} up to but excluding {@code to}.
     *
     * @param from the inclusive lower bound of the submap
     * @param to the exclusive upper bound of the submap
     **/
    public SortedLinkMap<Source, Key, Target> subMapView( final Key from,
                                                          final Key to )
    {
        // from and to replace both bounds. The new view records this view's parent, not this view.
        return new SubMap<>(
            this.parent,
            from,
            to,
            ( (SortedMap<Key,Target>) this.delegate )
                .subMap( from, to )
        );
    }

    /**
     * Returns a live view of this container containing all keys from the
     * specified key onwards.
     *
     * @param from the inclusive lower bound of the submap
     **/
    public SortedLinkMap<Source, Key, Target> tailMapView( final Key from )
    {
        // The upper bound carries over. A view over [10, 30) asked for a tail from 20 checks [20,
        // 30).
        return new SubMap<>(
            this,
            from,
            this.upper,
            ( (SortedMap<Key,Target>) this.delegate ).tailMap( from )
        );
    }

    /**
     * {@inheritDoc}
     **/
    protected Object capturePutValue( final Key key, final Target value )
    {
        // The check comes before super.capturePutValue, so an out-of-range key fails before any
        // listener hears of it.
        if ( !( this.inRange( key ) ) ) {
            throw new IllegalArgumentException( "argument not in range" );
        }
        return super.capturePutValue( key, value );
    }

    /**
     * {@inheritDoc}
     **/
    protected Object prepareMove( final Key currKey,
                                  final Key nextKey,
                                  final Target target )
    {
        // Both ends of a move must lie in range, so a target can neither leave the view nor enter
        // it from outside.
        if ( !( this.inRange( currKey ) && this.inRange( nextKey ) ) ) {
            throw new IllegalArgumentException( "argument not in range" );
        }
        return super.prepareMove( currKey, nextKey, target );
    }

    /**
     * Convenience method that determines whether or not the specified key
     * falls in the range specified by this map's parameters.
     *
     * @param element an object to test
     * @return {@code true} if {@code element} falls in the range encompassed
     *         by this map's range.
     * @throws ClassCastException if the specified parameter cannot be compared
     *                            to the bounds
     **/
    @SuppressWarnings( "unchecked" )
    private final boolean inRange( final Key element )
        throws ClassCastException
    {
        // Bounds are compared with the delegate's own comparator, so the check follows the map's
        // order.
        final Comparator comparator =
            ( (SortedMap<Key,Target>) this.delegate ).comparator();
        
        // No comparator means natural ordering. A key that is not Comparable throws
        // ClassCastException here.
        if ( null == comparator ) {
            final Comparable target = (Comparable) element;
    
            // UNBOUNDED is tested by identity first, so it is never handed to compareTo. The lower
            // bound is inclusive and the upper exclusive: with bounds 10 and 20, keys 10 and 19
            // pass and 20 does not.
            return ( SubMap.UNBOUNDED == this.lower 
                || 0 <= target.compareTo( this.lower ) )
                    && ( SubMap.UNBOUNDED == this.upper
                    || 0 > target.compareTo( this.upper ) );
        }
        // compare(lower, element) <= 0 is the same test as element >= lower, just written with the
        // lower bound first.
        return ( SubMap.UNBOUNDED == this.lower
            || 0 >= comparator.compare( this.lower, element ) )
                && ( SubMap.UNBOUNDED == this.upper 
                || 0 > comparator.compare( element, this.upper ) );
    }

    /**
     * {@inheritDoc}
     **/
    public SortedLinkMap<Source, Key, Target> tailMap( final Object from )
    {
        return this.tailMapView( (Key) from );
    }

    /**
     * {@inheritDoc}
     **/
    public SortedViewMap<Key, Target>
    subSortedMap( final Object from, final Object to )
    {
        return this.subMapView( (Key) from, (Key) to );
    }

    /**
     * {@inheritDoc}
     **/
    public SortedViewMap<Key, Target> headSortedMap( final Object to )
    {
        return this.headMapView( (Key) to );
    }

    /**
     * {@inheritDoc}
     **/
    public SortedViewMap<Key, Target> tailSortedMap( final Object from )
    {
        return this.tailMapView( (Key) from );
    }

    /**
     * {@inheritDoc}
     **/
    public SortedLinkMap<Source, Key, Target> subMap( final Object from, final Object to )
    {
        return this.subMapView( (Key) from, (Key) to );
    }

    /**
     * {@inheritDoc}
     **/
    public SortedLinkMap<Source, Key, Target> headMap( final Object to )
    {
        return this.headMapView( (Key) to );
    }

    /**
     * A range view of an
     * {@link SortedBeanMap.IndexedSortedBeanMap IndexedSortedBeanMap}. Puts
     * and moves with keys outside of the range throw an
     * {@link IllegalArgumentException}.
     *
     * @param <Source> the type of object on which this container depends
     * @param <Key>    the type of the property used by this container for
     *                 arrangement
     * @param <Target> the type of target objects contained by this container
     * @see java.util.SortedMap
     **/
    static final class SubIndexedMap<Source, Key, Target>
        extends SortedBeanMap.IndexedSortedBeanMap<Source, Key, Target>
    {
        /**
         * The map from which this view was created.
         **/
        private final IndexedSortedBeanMap<Source,Key,Target> parent;
        /**
         * The lower bound, inclusive, or {@link SubMap#UNBOUNDED}.
         **/
        private final Key lower;
        /**
         * The upper bound, exclusive, or {@link SubMap#UNBOUNDED}.
         **/
        private final Key upper;

        /**
         * Creates a range view of the specified parent container.
         *
         * @param parent the map from which this view is created
         * @param lower  the inclusive lower bound of the range managed by this map
         * @param upper  the exclusive upper bound of the range managed by this map
         * @param delegate the key range map over the full map
         **/
        SubIndexedMap( final IndexedSortedBeanMap<Source,Key,Target> parent,
                       final Key lower,
                       final Key upper,
                       final SortedBidiMap<Key, Target> delegate )
            throws NullPointerException
        {
            // The layout matches SubMap: the bidi delegate holds only the range, and the bounds
            // are kept for the check before any event.
            super( delegate, parent.getSource(), parent.context );
            this.parent = parent;
            this.lower = lower;
            this.upper = upper;
        }

        /**
         * Returns a live view of this container containing all keys which
         * fall before the specified key.
         *
         * @param to the exclusive upper bound of the submap
         **/
        public SortedLinkMapView<Source, Key, Target>
        headSortedView( final Key to )
        {
            // The lower bound carries over from this view; only the upper bound changes.
            return new SubIndexedMap<>(
                this.parent,
                this.lower, to,
                ( (SortedBidiMap<Key,Target>) this.delegate ).headBidiMap( to )
            );
        }

        /**
         * Returns a live view of this container containing all keys from
         * {@code from} up to but excluding {@code to}.
         *
         * @param from the inclusive lower bound of the submap
         * @param to the exclusive upper bound of the submap
         **/
        public SortedLinkMapView<Source, Key, Target>
        subSortedView( final Key from, final Key to )
        {
            return new SubIndexedMap<>(
                this.parent,
                from, to,
                ( (SortedBidiMap<Key,Target>) this.delegate )
                    .subBidiMap( from, to )
            );
        }

        /**
         * Returns a live view of this container containing all keys from
         * the specified key onwards.
         *
         * @param from the inclusive lower bound of the submap
         **/
        public SortedLinkMapView<Source, Key, Target>
        tailSortedView( final Key from )
        {
            // The upper bound carries over from this view; only the lower bound changes.
            return new SubIndexedMap<>(
                this,
                from,
                this.upper,
                ( (SortedBidiMap<Key,Target>) this.delegate )
                    .tailBidiMap( from )
            );
        }

        /**
         * {@inheritDoc}
         **/
        protected Object capturePutValue( final Key key, final Target value )
        {
            // The key is rejected before super.capturePutValue, so nothing is stored or announced for
            // an out-of-range key.
            if ( !( this.inRange( key ) ) ) {
                throw new IllegalArgumentException(
                    "argument not in range" );
            }
            return super.capturePutValue( key, value );
        }

        /**
         * {@inheritDoc}
         **/
        protected Object prepareMove( final Key currKey,
                                      final Key nextKey,
                                      final Target target )
        {
            // This also guards putValue, which reaches prepareMove through previousValue before
            // storing anything.
            if ( !( this.inRange( currKey ) && this.inRange( nextKey ) ) ) {
                throw new IllegalArgumentException( "argument not in range" );
            }
            return super.prepareMove( currKey, nextKey, target );
        }

        /**
         * Convenience method that determines whether or not the specified
         * key falls in the range specified by this map's parameters.
         *
         * @param element an object to test
         * @return {@code true} if {@code element} falls in the range
         *         encompassed by this map's range.
         * @throws ClassCastException if the specified parameter cannot be
         *                            compared to the bounds
         **/
        @SuppressWarnings( "unchecked" )
        private final boolean inRange( final Key element )
            throws ClassCastException
        {
            final Comparator comparator =
                ( (SortedMap<Key,Target>) this.delegate ).comparator();
    
            if ( null == comparator ) {
                final Comparable target = (Comparable) element;
    
                // The rule is the same as SubMap.inRange: the lower bound is inclusive, the upper
                // exclusive, and UNBOUNDED is matched by identity.
                return ( SubMap.UNBOUNDED == this.lower
                    || 0 <= target.compareTo( this.lower ) )
                        && ( SubMap.UNBOUNDED == this.upper 
                        || 0 > target.compareTo( this.upper ) );
            }
            return ( SubMap.UNBOUNDED == this.lower
                || 0 >= comparator.compare( this.lower, element ) )
                    && ( SubMap.UNBOUNDED == this.upper
                    || 0 > comparator.compare( element, this.upper ) );
        }

        /**
         * {@inheritDoc}
         **/
        public SortedLinkMapView<Source, Key, Target> tailMap( final Object from )
        {
            return this.tailSortedView( (Key) from );
        }

        /**
         * {@inheritDoc}
         **/
        public SortedViewMap<Key, Target> tailSortedMap( final Object from )
        {
            return this.tailSortedView( (Key) from );
        }

        /**
         * {@inheritDoc}
         **/
        public SortedLinkMap<Source, Key, Target>
        tailMapView( final Object from )
        {
            return this.tailSortedView( (Key) from );
        }

        /**
         * {@inheritDoc}
         **/
        public SortedBidiMap<Key,Target>
        tailBidiMap( final Object from )
        {
            return this.tailSortedView( (Key) from );
        }

        /**
         * {@inheritDoc}
         **/
        public SortedLinkMapView<Source, Key, Target>
        subMap( final Object from, final Object to )
        {
            return this.subSortedView( (Key) from, (Key) to );
        }

        /**
         * {@inheritDoc}
         **/
        public SortedViewMap<Key, Target>
        subSortedMap( final Object from, final Object to )
        {
            return this.subSortedView( (Key) from, (Key) to );
        }

        /**
         * {@inheritDoc}
         **/
        public SortedLinkMap<Source, Key, Target>
        subMapView( final Object from, final Object to )
        {
            return this.subSortedView( (Key) from, (Key) to );
        }

        /**
         * {@inheritDoc}
         **/
        public SortedBidiMap<Key,Target>
        subBidiMap( final Object from, final Object to )
        {
            return this.subSortedView( (Key) from, (Key) to );
        }

        /**
         * {@inheritDoc}
         **/
        public SortedLinkMapView<Source, Key, Target> headMap( final Object to )
        {
            return this.headSortedView( (Key) to );
        }

        /**
         * {@inheritDoc}
         **/
        public SortedViewMap<Key, Target> headSortedMap( final Object to )
        {
            return this.headSortedView( (Key) to );
        }

        /**
         * {@inheritDoc}
         **/
        public SortedLinkMap<Source, Key, Target>
        headMapView( final Object to )
        {
            return this.headSortedView( (Key) to );
        }

        /**
         * {@inheritDoc}
         **/
        public SortedBidiMap<Key,Target>
        headBidiMap( final Object to )
        {
            return this.headSortedView( (Key) to );
        }
    }
}
