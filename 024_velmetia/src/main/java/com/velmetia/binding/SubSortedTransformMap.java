/*
 * Provides range-limited views of SortedTransformMap and of its keyed variant. Each view wraps a
 * slice of a backing map, takes the source and property of the map it was built from, and records
 * a lower and an upper bound, with UNBOUNDED marking an open side. preparePut and buildRekeyEvent
 * check every key against these bounds before handing on to the superclass. A key below the lower
 * bound, or at or above the upper bound, raises IllegalArgumentException. Narrowing a view cuts a
 * further slice from this view's own backing map and builds a new view around it.
 */
package com.velmetia.binding;

import com.velmetia.binding.api.SortedLookup;
import com.velmetia.multimap.SortedBiMap;
import com.velmetia.multimap.SortedMultimapView;

import java.util.Comparator;
import java.util.SortedMap;

@SuppressWarnings("unchecked")
final class SubSortedTransformMap<Source, Key, Target>
        extends SortedTransformMap<Source, Key, Target>
{
    // Stands for a bound that is not set
    static final Object UNBOUNDED = new Object() {
        // Gives the marker a readable form when a bound is printed.
        @Override
        public String toString()
        { return "{unbounded}"; }
    };

    /**
     * Only used to supply the source and property when this view is created. restrictHead and
     * restrictRange pass it on to the new view, while restrictTail passes this view, which carries
     * the same source and property.
     */
    private final SortedTransformMap<Source, Key, Target> parent;
    private final Key lowerBound;
    private final Key upperBound;

		/**
		 * The bounds must be the ones the target slice was cut with. inRange checks keys against
		 * these fields but uses the target's comparator.
		 */
		SubSortedTransformMap(
				SortedTransformMap<Source, Key, Target> parent,
				Key lowerBound, Key upperBound,
				SortedMap<Key, Target> target)
            throws NullPointerException
		{
				super(target, parent.getSource(), parent.property);
				this.parent = parent;
				this.lowerBound = lowerBound;
				this.upperBound = upperBound;
		}

    /**
     * Keeps this view's lower bound and takes toKey as the new exclusive upper bound.
     */
    @Override
    public SortedLookup<Source, Key, Target> restrictHead(Key toKey)
    {
        return new SubSortedTransformMap(
            parent,
            lowerBound,
            toKey,
            ((SortedMap<Key, Target>) map).headMap(toKey));
    }

    /**
     * Both bounds are replaced by the arguments, so the new view checks keys against fromKey and
     * toKey only.
     */
    @Override
    public SortedLookup<Source, Key, Target> restrictRange(Key fromKey, Key toKey)
    {
        return new SubSortedTransformMap(
            parent,
            fromKey,
            toKey,
            ((SortedMap<Key, Target>) map).subMap(fromKey, toKey));
    }

    /**
     * Keeps this view's upper bound and takes fromKey as the new inclusive lower bound.
     */
    @Override
    public SortedLookup<Source, Key, Target> restrictTail(Key fromKey)
    {
        return new SubSortedTransformMap(
            this,
            fromKey,
            upperBound,
            ((SortedMap<Key, Target>) map).tailMap(fromKey));
    }

    /**
     * The range check comes first, so an out-of-range key throws before the superclass does any
     * work for the put.
     */
    @Override
    protected Object preparePut(Key key, Target value)
    {
        if (!inRange(key))
        { throw new IllegalArgumentException("argument not in range"); }
        return super.preparePut(key, value);
    }

    /**
     * Both keys must fall inside the view, so an entry can be neither moved in from a key outside
     * it nor moved out to one.
     */
    @Override
    protected Object buildRekeyEvent(Key oldKey, Key newKey, Target newValue)
    {
        if (!inRange(oldKey) || !inRange(newKey))
        { throw new IllegalArgumentException("argument not in range"); }
        return super.buildRekeyEvent(oldKey, newKey, newValue);
    }

    /**
     * The range is half-open: with bounds 10 and 20 under natural ordering, keys 10 and 19 pass
     * while 9 and 20 fail. Without a comparator, keys must be Comparable or the cast throws
     * ClassCastException. Bounds are tested against UNBOUNDED by identity, so only the marker
     * itself counts as an open side.
     */
    private final boolean inRange(Key key)
        throws ClassCastException
    {
        Comparator<? super Key> comparator = ((SortedMap<Key, Target>) map).comparator();
        if (comparator == null)
        {
            if ((lowerBound != UNBOUNDED && ((Comparable<Key>) key).compareTo(lowerBound) < 0))
            { return false; }
            else if ((upperBound != UNBOUNDED && ((Comparable<Key>) key).compareTo(upperBound) >= 0))
            { return false; }
        }
        else
        {
            if ((lowerBound != UNBOUNDED && comparator.compare(lowerBound, key) > 0))
            { return false; }
            else if ((upperBound != UNBOUNDED && comparator.compare(key, upperBound) >= 0))
            { return false; }
        }
        return true;
    }

    @Override
    public SortedMap headMap(Object toKey)
    { return restrictHead((Key) toKey); }

    @Override
    public SortedMultimapView headView(Object toKey)
    { return restrictHead((Key) toKey); }

    @Override
    public SortedMap subMap(Object fromKey, Object toKey)
    { return restrictRange((Key) fromKey, (Key) toKey); }

    @Override
    public SortedMultimapView subView(Object fromKey, Object toKey)
    { return restrictRange((Key) fromKey, (Key) toKey); }

    @Override
    public SortedMap tailMap(Object fromKey)
    { return restrictTail((Key) fromKey); }

    @Override
    public SortedMultimapView tailView(Object fromKey)
    { return restrictTail((Key) fromKey); }

    /**
     * The same bounded view for the keyed variant, cut from SortedBiMap slices. Its filter methods
     * keep it keyed, and it applies the same range checks.
     */
    static final class KeyedSubSortedTransformMap<Source, Key, Target>
            extends KeyedSortedTransformMap<Source, Key, Target>
    {
        private final KeyedSortedTransformMap<Source, Key, Target> parent;
        private final Key lowerBound;
        private final Key upperBound;

        KeyedSubSortedTransformMap(
                KeyedSortedTransformMap<Source, Key, Target> parent,
                Key lowerBound, Key upperBound,
                SortedBiMap<Key, Target> target)
                throws NullPointerException
        {
            super(target, parent.getSource(), parent.property);
            this.parent = parent;
            this.lowerBound = lowerBound;
            this.upperBound = upperBound;
        }

        @Override
        public SortedLookup.SortedIndex<Source, Key, Target> filterHead(Key toKey)
        {
            return new KeyedSubSortedTransformMap(
                parent,
                lowerBound,
                toKey,
                ((SortedBiMap<Key, Target>) map).headView(toKey));
        }

        @Override
        public SortedLookup.SortedIndex<Source, Key, Target> filterRange(Key fromKey, Key toKey)
        {
            return new KeyedSubSortedTransformMap(
                parent,
                fromKey,
                toKey,
                ((SortedBiMap<Key, Target>) map).subView(fromKey, toKey));
        }

        @Override
        public SortedLookup.SortedIndex<Source, Key, Target> filterTail(Key fromKey)
        {
            // Passes this view rather than the parent; only the source and property are taken from
            // it, and both views share those.
            return new KeyedSubSortedTransformMap(
                this,
                fromKey,
                upperBound,
                ((SortedBiMap<Key, Target>) map).tailView(fromKey));
        }

        @Override
        protected Object preparePut(Key key, Target value)
        {
            if (!inRange(key))
            { throw new IllegalArgumentException("argument not in range"); }
            return super.preparePut(key, value);
        }

        @Override
        protected Object buildRekeyEvent(Key oldKey, Key newKey, Target newValue)
        {
            if (!inRange(oldKey) || !inRange(newKey))
            { throw new IllegalArgumentException("argument not in range"); }
            return super.buildRekeyEvent(oldKey, newKey, newValue);
        }

        /**
         * Applies the same half-open check as the outer class's inRange, against this view's own
         * bounds and its backing map's comparator.
         */
        private final boolean inRange(Key key)
            throws ClassCastException
        {
            Comparator<? super Key> comparator = ((SortedMap<Key, Target>) map).comparator();
            if (comparator == null)
            {
                if ((lowerBound != UNBOUNDED && ((Comparable<Key>) key).compareTo(lowerBound) < 0))
                { return false; }
                else if ((upperBound != UNBOUNDED && ((Comparable<Key>) key).compareTo(upperBound) >= 0))
                { return false; }
            }
            else
            {
                if ((lowerBound != UNBOUNDED && comparator.compare(lowerBound, key) > 0))
                { return false; }
                else if ((upperBound != UNBOUNDED && comparator.compare(key, upperBound) >= 0))
                { return false; }
            }
            return true;
        }

        @Override
        public SortedMap headMap(Object toKey)
        { return filterHead((Key) toKey); }

        @Override
        public SortedBiMap headView(Object toKey)
        { return filterHead((Key) toKey); }

        /**
         * The unkeyed restrict methods go through the filter methods, so any narrowing of a keyed
         * view gives another keyed, range-checked view.
         */
        @Override
        public SortedLookup restrictHead(Object toKey)
        { return filterHead((Key) toKey); }

        public SortedBiMap headMultimap(Object toKey)
        { return filterHead((Key) toKey); }

        @Override
        public SortedMap subMap(Object fromKey, Object toKey)
        { return filterRange((Key) fromKey, (Key) toKey); }

        @Override
        public SortedBiMap subView(Object fromKey, Object toKey)
        { return filterRange((Key) fromKey, (Key) toKey); }

        public SortedBiMap subMultimap(Object fromKey, Object toKey)
        { return filterRange((Key) fromKey, (Key) toKey); }

        @Override
        public SortedLookup restrictRange(Object fromKey, Object toKey)
        { return filterRange((Key) fromKey, (Key) toKey); }

        @Override
        public SortedMap tailMap(Object fromKey)
        { return filterTail((Key) fromKey); }

        @Override
        public SortedBiMap tailView(Object fromKey)
        { return filterTail((Key) fromKey); }

        @Override
        public SortedLookup restrictTail(Object fromKey)
        { return filterTail((Key) fromKey); }

        public SortedBiMap tailMultimap(Object fromKey)
        { return filterTail((Key) fromKey); }
    }
}
