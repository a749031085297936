package com.velmetia.obf.observable;

import com.velmetia.bidimap.DefaultSortedBidiMap;
import com.velmetia.bidimap.ForwardingSortedMap;
import com.velmetia.bidimap.KeyedValues;
import com.velmetia.bidimap.SortedBidiMap;
import com.velmetia.bidimap.SortedViewMap;
import com.velmetia.bidimap.ValueSetMap;
import com.velmetia.obf.binding.Bindable;
import com.velmetia.obf.link.SortedLinkMap;
import com.velmetia.obf.observable.SubMap.SubIndexedMap;

import java.beans.PropertyVetoException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

/**
 * A sorted map providing access to target objects arranged by a key,
 * depending on a source object and bound through a {@link Bindable}.
 * <p/>
 * The range views returned by this map are {@link SubMap} instances which
 * reject keys outside of their range.
 *
 * @param <Source> the type of object on which this container depends
 * @param <Key>    the type of the property used by this container for
 *                 arrangement
 * @param <Target> the type of target objects contained by this container
 * @see java.util.SortedMap
 * @see com.velmetia.obf.link.SortedLinkMap
 **/
public class SortedBeanMap<Source, Key, Target>
    extends ObservableMap<Source, Key, Target>
    implements SortedLinkMap<Source, Key, Target>
{
    /**
     * Creates an empty {@link SortedBeanMap} depending on the specified object
     * and using the natural ordering of its keys.
     *
     * @param source  the bean on which this container depends
     * @param binding the bound property that provides access to the objects in
     *                this container.
     **/
    public SortedBeanMap( final Source source,
                          final Bindable<Source, Target> binding )
        throws NullPointerException
    {
        // The TreeMap uses natural ordering, so keys must be Comparable and the TreeMap rejects
        // null keys. comparator() then returns null, which SubMap.inRange reads as natural
        // ordering.
        super( new TreeMap<Key, Target>(), source, binding );
    }

    /**
     * Creates a {@link SortedBeanMap} depending on the specified object and
     * backed by the specified map.
     *
     * @param delegate the map backing this container, which also determines
     *                 the ordering of its keys
     * @param source   the bean on which this container depends
     * @param binding  the bound property that provides access to the objects in
     *                 this container.
     **/
    public SortedBeanMap( final SortedMap<Key, Target> delegate,
                          final Source source,
                          final Bindable<Source, Target> binding )
        throws NullPointerException
    {
        // The sorted methods below cast the inherited delegate back to SortedMap. That cast holds
        // for maps built here, because this constructor only accepts a SortedMap.
        super( delegate, source, binding );
    }

    /**
     * Returns a {@link SortedLinkMap submap} of this container which contains
     * only the keys which are less than the specified key.
     *
     * @param to the exclusive upper bound of the submap
     **/
    public SortedLinkMap<Source, Key, Target> headMapView( final Key to )
    {
        // The lower bound is the UNBOUNDED marker, not a real key. The cast to Key only compiles
        // because generics are erased. SubMap tests the marker by identity, so it never reaches a
        // comparator.
        return new SubMap<>(
            this,
            (Key) SubMap.UNBOUNDED,
            to,
            ( (SortedMap<Key,Target>) this.delegate ).headMap( to )
        );
    }

    /**
     * Returns a live view of this container which contains only the keys
     * which are greater than or equal to {@code from} and less than {@code
     * to}.
     *
     * @param from the inclusive lower bound of the submap
     * @param to   the exclusive upper bound of the submap
     **/
    public SortedLinkMap<Source, Key, Target> subMapView( final Key from,
                                                          final Key to )
    {
        // from must not compare greater than to, or the backing sorted map throws
        // IllegalArgumentException. For integer keys, from 10 and to 20 cover keys 10 through 19.
        return new SubMap<>(
            this,
            from,
            to,
            ( (SortedMap<Key,Target>) this.delegate )
                .subMap( from, to )
        );
    }

    /**
     * Returns a {@link SortedLinkMap submap} of this container which contains
     * the keys which are greater than or equal to the specified key.
     *
     * @param from the inclusive lower bound of the submap
     **/
    public SortedLinkMap<Source, Key, Target> tailMapView( final Key from )
    {
        // This mirrors headMapView, with the UNBOUNDED marker as the upper bound instead of the
        // lower one.
        return new SubMap<>(
            this,
            from,
            (Key) SubMap.UNBOUNDED,
            ( (SortedMap<Key,Target>) this.delegate ).tailMap( from )
        );
    }

    /**
     * {@inheritDoc}
     **/
    public Comparator<? super Key> comparator()
    {
        // A null result means the keys use their natural ordering.
        return ( (SortedMap<Key,Target>) this.delegate ).comparator();
    }

    /**
     * {@inheritDoc}
     **/
    public Key firstKey()
    {
        // The call is delegated unchanged, so an empty map throws NoSuchElementException, as
        // SortedMap requires.
        return ( (SortedMap<Key,Target>) this.delegate ).firstKey();
    }

    /**
     * {@inheritDoc}
     **/
    public Key lastKey()
    {
        return ( (SortedMap<Key,Target>) this.delegate ).lastKey();
    }

    /**
     * Returns a sorted set view of the entries contained in this map.
     **/
    public SortedSet<Map.Entry<Key,Target>> sortedEntrySet()
    {
        // This must wrap super.entrySet(). entrySet() in this class returns this method's result,
        // so calling it here would recurse without end.
        return new ForwardingSortedMap.SortedEntrySet<>(
            this, super.entrySet() );
    }

    /**
     * Returns a sorted set view of the keys contained in this map.
     **/
    public SortedSet<Key> sortedKeySet()
    {
        // This must wrap super.keySet(). keySet() in this class returns this method's result, so
        // calling it here would recurse.
        return new ForwardingSortedMap.SortedKeySet<>(
            this, super.keySet() );
    }

    /**
     * {@inheritDoc}
     **/
    public SortedLinkMap<Source, Key, Target> tailMap( final Object from )
    {
        // The untyped argument is cast unchecked. A key of the wrong type only fails later, with a
        // ClassCastException, when it is compared.
        return this.tailMapView( (Key) from );
    }

    /**
     * {@inheritDoc}
     **/
    public SortedViewMap<Key, Target> subSortedMap( final Object from,
                                                    final Object to )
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
    public Set<Key> keySet()
    {
        // This is overridden so that callers of the plain Map API also get the key-ordered view.
        return this.sortedKeySet();
    }

    /**
     * {@inheritDoc}
     **/
    public Set<Map.Entry<Key,Target>> entrySet()
    {
        return this.sortedEntrySet();
    }

    /**
     * {@inheritDoc}
     **/
    public SortedLinkMap<Source, Key, Target> subMap( final Object from,
                                         final Object to )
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
     * A sorted map whose keys are derived from its values through a
     * {@link KeyedValues.KeyLookup}, so that values can be added and removed
     * directly.
     *
     * @param <Source> the type of object on which this container depends
     * @param <Key>    the type of the property used by this container for
     *                 arrangement
     * @param <Target> the type of target objects contained by this container
     * @see java.util.SortedMap
     **/
    public static class IndexedSortedBeanMap<Source, Key, Target>
        extends SortedBeanMap<Source, Key, Target>
        implements SortedLinkMapView<Source, Key, Target>
    {
        /**
         * Creates an {@link IndexedSortedBeanMap} depending on the specified
         * object and backed by the specified map.
         *
         * @param backing the map backing this container, which also determines
         *                the ordering of its keys
         * @param source  the bean on which this container depends
         * @param binding the bound property that governs arrangement of
         *                elements in this container
         **/
        public IndexedSortedBeanMap( final SortedBidiMap<Key,Target> backing,
                                     final Source source,
                                     final Bindable<Source, Target> binding )
            throws NullPointerException
        {
            super( backing, source, binding );
        }

        /**
         * Creates an empty {@link IndexedSortedBeanMap} whose keys are
         * determined by the supplied lookup.
         *
         * @param keys    a lookup for the key values of the targets in this
         *                container
         * @param source  the bean on which this container depends
         * @param binding the bound property that governs arrangement of
         *                elements in this container
         **/
        public IndexedSortedBeanMap( final KeyedValues.KeyLookup<? extends Key> keys,
                                     final Source source,
                                     final Bindable<Source, Target> binding )
            throws NullPointerException
        {
            // The lookup is handed to the backing DefaultSortedBidiMap, and this class keeps no
            // reference to it. keyLookup() asks the delegate for it instead.
            this(
                new DefaultSortedBidiMap<Key, Target>(
                    new TreeMap<Key, Target>(),
                    keys
                ),
                source,
                binding
            );
        }

        /**
         * Adds a value to this container. The target object is stored under
         * the key returned by the {@link #keyLookup()} function.
         *
         * @param target the value to add
         **/
        @SuppressWarnings( "unchecked" )
        public void addValue( final Target target )
        {
            // The key comes from the target itself, so the event's old key and new key are the
            // same object.
            final Key key = this.keyLookup().lookup( target );
            // doPut runs while the event arguments are evaluated. Listeners are therefore told
            // only after the map already holds the new value. doPut's return value becomes the
            // event's old value.
            this.fireChange(
                this.createEvent(
                    key, key,
                    this.doPut( key, target, null ),
                    target
                )
            );
        }

        /**
         * Offers the target, before it is added, for a veto of its binding under
         * the key returned by the {@link #keyLookup()} function, as beforeConnect of the
         * link protocol does; the map is not changed here, {@link #addValue} stores it.
         *
         * @param target the value about to be added
         * @throws IllegalArgumentException if the change is vetoed
         **/
        @SuppressWarnings( "unchecked" )
        public void removeValue( final Target target )
        {
            final Key key = this.keyLookup().lookup( target );
            // This value is only used as the event's old value; the target is sent as the new
            // value.
            final Target oldValue = this.get( key );
            try {
                this.fireVetoable(
                    this.createEvent( key, key, oldValue, target )
                );
            } catch ( final PropertyVetoException ex ) {
                // The method declares no checked exceptions, so a veto surfaces as an unchecked
                // IllegalArgumentException, with the veto kept as its cause.
                throw new IllegalArgumentException( ex.getMessage(), ex );
            }
        }

        /**
         * {@inheritDoc}
         **/
        public SortedSet<Target> sortedValues()
        {
            // This wraps super.values() because values() in this class returns sortedValues(),
            // which would recurse.
            return new DefaultSortedBidiMap.SortedValueSet<>(
                this, super.values()
            );
        }

        /**
         * {@inheritDoc}
         **/
        @SuppressWarnings( "unchecked" )
        public KeyedValues.KeyLookup<? extends Key> keyLookup()
        {
            // The delegate must implement ValueSetMap, or this throws ClassCastException. Both
            // constructors pass their map through the SortedBidiMap constructor.
            return ( (ValueSetMap) this.delegate ).keyLookup();
        }

        /**
         * {@inheritDoc}
         **/
        public Target putValue( final Key key, final Target target )
        {
            // The order matters. previousValue calls prepareMove, which range views use to reject
            // keys, so a rejected key fails before anything is stored. Its result is passed
            // through storeValue to notifyPut.
            final Object previous = this.previousValue( key, target );
            final Target old = this.storeValue( key, target, previous );
            this.notifyPut( key, target, old, previous );
            return old;
        }

        /**
         * Index aware put method.
         *
         * @param previous the result of {@link #previousValue}
         */
        @SuppressWarnings( "unchecked" )
        protected Target storeValue( final Key key, final Target target,
                                     final Object previous )
        {
            // previous is not used at this level. The store goes through ValueSetMap.putValue, not
            // Map.put.
            return (Target)
                ( (ValueSetMap) this.delegate )
                    .putValue( key, target );
        }

        /**
         * Prepares moving the target from the specified key to the key
         * returned by the {@link #keyLookup()} function.
         */
        protected Object previousValue( final Key key, final Target target )
        {
            // key is the current key and the lookup result is the destination. The two differ when
            // the target's own key does not match the key it is put under.
            return this.prepareMove(
                key, this.keyLookup().lookup( target ), target );
        }

        /**
         * Index aware fire change method.
         *
         * @param previous the result of {@link #previousValue}
         */
        protected void notifyPut( final Key key, final Target target,
                                  final Target old, final Object previous )
        {
            // The lookup runs a second time here. It must give the same key as in previousValue
            // for the same target, or commit and preparation disagree.
            this.finishMove(
                key, this.keyLookup().lookup( target ), target, old, previous
            );
        }

        /**
         * {@inheritDoc}
         **/
        public SortedLinkMapView<Source, Key, Target>
        headSortedView( final Key to )
        {
            // This works like headMapView, but over the bidi head view, so the result keeps the
            // value-based operations.
            return new SubIndexedMap<>(
                this,
                (Key) SubMap.UNBOUNDED,
                to,
                ( (SortedBidiMap<Key,Target>) this.delegate ).headBidiMap( to )
            );
        }

        /**
         * {@inheritDoc}
         **/
        public SortedLinkMapView<Source, Key, Target>
        subSortedView( final Key from, final Key to )
        {
            return new SubIndexedMap<>(
                this,
                from,
                to,
                ( (SortedBidiMap<Key,Target>) this.delegate ).subBidiMap( from, to )
            );
        }

        /**
         * {@inheritDoc}
         **/
        public SortedLinkMapView<Source, Key, Target>
        tailSortedView( final Key from )
        {
            return new SubIndexedMap<>(
                this,
                from,
                (Key) SubMap.UNBOUNDED,
                ( (SortedBidiMap<Key,Target>) this.delegate ).tailBidiMap( from )
            );
        }

        /**
         * {@inheritDoc}
         **/
        public Collection<Target> values()
        {
            return this.sortedValues();
        }

        /**
         * {@inheritDoc}
         **/
        public Set<Target> valueSet()
        {
            return this.sortedValues();
        }

        /**
         * {@inheritDoc}
         **/
        public SortedBidiMap<Key,Target> tailBidiMap( final Object from )
        {
            // Every range method of the implemented interfaces funnels into headSortedView,
            // subSortedView or tailSortedView. Range views of this map are therefore always
            // SubIndexedMap instances.
            return this.tailSortedView( (Key) from );
        }

        /**
         * {@inheritDoc}
         **/
        public SortedLinkMap<Source, Key, Target> tailMapView( final Object from )
        {
            return this.tailSortedView( (Key) from );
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
        public SortedBidiMap<Key,Target>
        subBidiMap( final Object from, final Object to )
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
        public SortedLinkMapView<Source, Key, Target> subMap( final Object from, final Object to )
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
        public SortedBidiMap<Key,Target> headBidiMap( final Object to )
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
    }
}
