/*
 * Gives an ObservableMap backed by a SortedMap (a TreeMap unless one is supplied) the operations
 * of a sorted map. comparator, firstKey and lastKey read the backing map directly. Range requests
 * go through restrictHead, restrictRange and restrictTail, which wrap the backing map's headMap,
 * subMap or tailMap in a SubSortedTransformMap together with the bounds used, so that view can
 * check the keys later put through it. The nested keyed variant takes each key from its value
 * through the backing map's key extractor, and it fires change and veto events for those values.
 * It also builds keyed views over the backing SortedBiMap's headView, subView and tailView.
 */
package com.velmetia.binding;

import com.velmetia.binding.api.SortedLookup;
import com.velmetia.binding.property.Property;
import com.velmetia.multimap.KeyedIterable;
import com.velmetia.multimap.KeyedMap;
import com.velmetia.bidimap.ForwardingSortedMap;
import com.velmetia.multimap.SortedBiMap;
import com.velmetia.multimap.SortedMultimap;
import com.velmetia.multimap.SortedMultimapView;

import java.beans.PropertyVetoException;
import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

@SuppressWarnings("unchecked")
public class SortedTransformMap<Source, Key, Target> extends ObservableMap<Source, Key, Target>
    implements SortedLookup<Source, Key, Target>
{
    public SortedTransformMap(Source source, Property<Source, Target> target)
        throws NullPointerException
    { this(new TreeMap<Key, Target>(), source, target); }

    public SortedTransformMap(SortedMap<Key, Target> target, Source source, Property<Source, Target> transform)
        throws NullPointerException
    { super(target, source, transform); }

    /**
     * A head view has no floor, so its lower bound is the UNBOUNDED marker. toKey is its exclusive
     * upper bound, as in SortedMap.headMap.
     */
    @Override
    public SortedLookup<Source, Key, Target> restrictHead(Key toKey)
    {
        return new SubSortedTransformMap(
            this,
            SubSortedTransformMap.UNBOUNDED,
            toKey,
            ((SortedMap<Key, Target>) map).headMap(toKey));
    }

    @Override
    public SortedLookup<Source, Key, Target> restrictRange(Key fromKey, Key toKey)
    {
        return new SubSortedTransformMap(
            this,
            fromKey,
            toKey,
            ((SortedMap<Key, Target>) map).subMap(fromKey, toKey));
    }

    @Override
    public SortedLookup<Source, Key, Target> restrictTail(Key fromKey)
    {
        return new SubSortedTransformMap(
            this,
            fromKey,
            SubSortedTransformMap.UNBOUNDED,
            ((SortedMap<Key, Target>) map).tailMap(fromKey));
    }

    /**
     * Returns null when the backing map uses the keys' natural ordering.
     */
    @Override
    public Comparator<? super Key> comparator()
    { return ((SortedMap<Key, Target>) map).comparator(); }

    @Override
    public Key firstKey()
    { return ((SortedMap<Key, Target>) map).firstKey(); }

    @Override
    public Key lastKey()
    { return ((SortedMap<Key, Target>) map).lastKey(); }

    /**
     * Wraps the inherited entry set together with this map so that the result meets the SortedSet
     * return type. keySet does the same for keys.
     */
    @Override
    public SortedSet<Map.Entry<Key, Target>> entrySet()
    { return new ForwardingSortedMap.SortedEntrySet(this, super.entrySet()); }

    @Override
    public SortedSet<Key> keySet()
    { return new ForwardingSortedMap.SortedKeySet(this, super.keySet()); }

    /**
     * The casts to Key are unchecked, so a key of the wrong type does not fail here. It fails
     * later, when the backing map compares it.
     */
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
     * A variant in which each value carries its own key, found through getKeyExtractor. The
     * backing map must also be a KeyedMap, because getKeyExtractor and putValue cast it to one.
     */
    public static class KeyedSortedTransformMap<Source, Key, Target>
        extends SortedTransformMap<Source, Key, Target>
        implements SortedLookup.SortedIndex<Source, Key, Target>
    {
        public KeyedSortedTransformMap(
                SortedBiMap<Key, Target> target, Source source, Property<Source, Target> transform)
                throws NullPointerException
        { super(target, source, transform); }

        /**
         * Builds a SortedMultimap over a fresh TreeMap with the given extractor, so the backing
         * map meets the KeyedMap cast that getKeyExtractor relies on.
         */
        public KeyedSortedTransformMap(
                KeyedIterable.KeyExtractor<? extends Key> keyExtractor,
                Source source, Property<Source, Target> transform)
                throws NullPointerException
        { this(new SortedMultimap(new TreeMap<Key, Target>(), keyExtractor), source, transform); }

        /**
         * Stores the value under its own extracted key first and only then fires the change event.
         * That event uses the key as both old and new key and puts putInMap's result in the
         * old-value position.
         */
        @Override
        public void assignValue(Target value)
        {
            Key key = getKeyExtractor().getKey(value);
            firePropertyChange(buildEvent(key, key, putInMap(key, value, null), value));
        }

        /**
         * Stores nothing; it only asks listeners whether the change may go ahead. The current
         * value under the extracted key is read first to fill the event. A veto comes back as an
         * IllegalArgumentException that keeps the original exception as its cause.
         */
        @Override
        public void requestChange(Target value)
        {
            Key key = getKeyExtractor().getKey(value);
            Target oldValue = get(key);
            try
            {
                fireVetoableChange(buildEvent(key, key, oldValue, value));
            }
            catch(PropertyVetoException ex)
            { throw new IllegalArgumentException(ex.getMessage(), ex); }
        }

        @Override
        public SortedSet<Target> values()
        { return new SortedMultimap.SortedValueSet(this, super.values()); }

        @Override
        public KeyedIterable.KeyExtractor<? extends Key> getKeyExtractor()
        { return ((KeyedMap) map).getKeyExtractor(); }

        /**
         * The event is built before putValue changes the map. An override of buildRekeyEvent, such
         * as the range check in the sub-view class, can therefore reject the call while the map is
         * still untouched. Listeners are told only after the store.
         */
        @Override
        public Target replaceValue(Key key, Target value)
        {
            Object event = createEntry(key, value);
            Target old = putValue(key, value, event);
            fireReplaced(key, value, old, event);
            return old;
        }

        /**
         * Delegates to the backing KeyedMap's replaceValue and returns whatever it returns.
         */
        protected Target putValue(Key key, Target value, Object properties)
        { return (Target) ((KeyedMap) map).replaceValue(key, value); }

        protected Object createEntry(Key key, Target value)
        {
            Key oldKey = getKeyExtractor().getKey(value);
            return buildRekeyEvent(key, oldKey, value);
        }

        /**
         * Takes the key from newValue again after the store and hands both keys, both values and
         * the prebuilt event to finishRekey.
         */
        protected void fireReplaced(Key key, Target newValue, Target oldValue, Object properties)
        {
            Key oldKey = getKeyExtractor().getKey(newValue);
            finishRekey(key, oldKey, newValue, oldValue, properties);
        }


        /**
         * Unlike restrictHead, returns a keyed view cut from the backing SortedBiMap's headView.
         */
        @Override
        public SortedLookup.SortedIndex<Source, Key, Target> filterHead(Key toKey)
        {
            return new SubSortedTransformMap.KeyedSubSortedTransformMap(
                this, SubSortedTransformMap.UNBOUNDED, toKey,
                ((SortedBiMap<Key, Target>) map).headView(toKey));
        }

        @Override
        public SortedLookup.SortedIndex<Source, Key, Target> filterRange(Key fromKey, Key toKey)
        {
            return new SubSortedTransformMap.KeyedSubSortedTransformMap(
                this, fromKey, toKey,
                ((SortedBiMap<Key, Target>) map).subView(fromKey, toKey));
        }

        @Override
        public SortedLookup.SortedIndex<Source, Key, Target> filterTail(Key fromKey)
        {
            return new SubSortedTransformMap.KeyedSubSortedTransformMap(
                this, fromKey, SubSortedTransformMap.UNBOUNDED,
                ((SortedBiMap<Key, Target>) map).tailView(fromKey));
        }

        @Override
        public SortedMap headMap(Object key)
        { return filterHead((Key) key); }

        @Override
        public SortedBiMap headView(Object key)
        { return filterHead((Key) key); }

        public SortedBiMap headMultimap(Object key)
        { return filterHead((Key) key); }

        /**
         * The unkeyed restrict methods are routed to the filter methods, so callers reaching this
         * map through any sorted-map method still get keyed views.
         */
        @Override
        public SortedLookup restrictHead(Object key)
        { return filterHead((Key) key); }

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
        public SortedMap tailMap(Object key)
        { return filterTail((Key) key); }

        @Override
        public SortedBiMap tailView(Object key)
        { return filterTail((Key) key); }

        public SortedBiMap tailMultimap(Object key)
        { return filterTail((Key) key); }

        @Override
        public SortedLookup restrictTail(Object key)
        { return filterTail((Key) key); }
    }
}
