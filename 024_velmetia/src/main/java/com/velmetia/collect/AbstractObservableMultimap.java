/*
 * Wraps a multimap so that changes made through it, through the collections it hands out and
 * through its entry view reach the abstract callbacks that subclasses implement:
 * addState/notifyAdd, removeState/notifyRemove and prepareRemove/notifyKeyClear. Each change runs
 * in two phases, where a before call returns a state object and the matching after call receives
 * it. When a CollectionFilter is held, get wraps the stored collection with a new KeyObserver on
 * every call. The WeakMultimap constructor leaves the filter null and installs an
 * ObserverFactoryAdapter, so the value factory attaches observers itself, each paired with the
 * base factory's own key listener. ObservableListMultimap adds index-aware variants for List
 * values.
 */
package com.velmetia.collect;

import com.velmetia.collect.hooks.CollectionFilter;
import com.velmetia.collect.hooks.CollectionListener;
import com.velmetia.collect.hooks.ListListener;
import com.velmetia.multimap.AbstractCollectionFactory;
import com.velmetia.multimap.Multimap;
import com.velmetia.multimap.WeakMultimap;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Type parameter C is the per-key collection type. Values stored in the underlying map are whole
 * collections of V.
 */
public abstract class AbstractObservableMultimap<K, V, C extends Collection<V>>
        extends HookedMap<K, C>
        implements Multimap<K, V, C>, MultimapObserver<K, V, C> {

    /**
     * Null on the factory-based path. Each branch in get and createObserver depends on this.
     */
    protected final CollectionFilter<V, C> observerFactory;
    /**
     * Lazily built views, cached after the first call. Being transient, they are rebuilt on demand
     * after deserialization.
     */
    private transient Collection<Map.Entry<K, V>> entryView;
    private transient Collection<V> valueView;

    /**
     * The decorator is looked up for clazz. A null clazz fails before the lookup, and a class with
     * no registered decorator gives IllegalArgumentException, so on this path observerFactory is
     * never null.
     */
    public AbstractObservableMultimap(Multimap<K, V, C> map, Class<? extends Collection> clazz) {
        super(map);
        if (clazz == null) throw new NullPointerException();
        this.observerFactory = Decorators.getCollectionDecorator(clazz);
        if (observerFactory == null)
            throw new IllegalArgumentException("No observer factory registered for collection class "+clazz);
    }

    public AbstractObservableMultimap(Map<K, C> map, Class<K> keyType, AbstractCollectionFactory<V, C> base) {
        // The adapter cannot receive this from inside super(...), so its owner is set right after
        // this call. keyListener dereferences that owner.
        super(new WeakMultimap<K, V, C>(map, keyType, new ObserverFactoryAdapter<K, V, C>(base)));
        ((ObserverFactoryAdapter<K, V, C>)((WeakMultimap) this.map).getValueFactory()).setOwner(this);  
        // With a null filter, get returns stored collections unwrapped, and the value factory's
        // observers do the reporting.
        this.observerFactory = null;
    }

    /**
     * The filter is used as given. A null filter is not rejected here, and get then returns
     * collections unwrapped.
     */
    protected AbstractObservableMultimap(Multimap<K, V, C> base, CollectionFilter<V, C> observerFactory) {
        super(base);
        this.observerFactory = observerFactory;
    }

    /**
     * Subclass hook for per-put state. preparePut returns whatever this produces, and the default
     * null means no state.
     */
    protected Object createState (K key, C newCollection) {
        return null;
    }

    /**
     * Reached from afterPut with the previous and the new collection for the key. The default
     * ignores it.
     */
    protected void onReplace(K key, C oldCollection, C newCollection, Object state) {
        /** Do nothing */
    }

    @SuppressWarnings({"unchecked"})
    public C get (Object key) {
        // An absent key gives null without creating a collection.
        C collection = map.get(key);
        if (collection == null) return null;
        if (observerFactory == null) return collection;
        // Each call builds a fresh observer and filtered view. createObserver with a null factory
        // always yields a KeyObserver (or KeyListObserver), so edits through the returned
        // collection are reported under this key. The cast to K is unchecked.
        return observerFactory.filter(collection, createObserver((K) key, null));
    }

    public Collection<Map.Entry<K, V>> entryCollection() {
        // The wrapper maps entry-level hooks onto the multimap callbacks. Reads and changes go to
        // the base multimap's entryCollection.
        return entryView != null ? entryView
                : (entryView = new ObservedEntries(((Multimap<K, V, C>) map).entryCollection()));
    }

    public Collection<V> valueCollection() {
        // Iteration and removal in this view go through entryCollection(), so removals still
        // produce entry notifications.
        return valueView != null ? valueView
                : (valueView = new ObservedValues (((Multimap<K, V, C>) map).valueCollection()));
    }

    /**
     * The paired observer is chosen only when there is no filter and a delegate factory is
     * supplied, which is the call made by ObserverFactoryAdapter.keyListener. That observer
     * forwards to both this multimap and the base factory's listener for the same key. Every other
     * combination, including get's call with null, reports only to this multimap.
     */
    protected CollectionListener<V> createObserver (K key, AbstractCollectionFactory<V, C> delegateFactory) {
        if (observerFactory == null && delegateFactory != null)
            return new PairedObserver<K, V, C>(this, key, delegateFactory.keyListener(
                    (WeakMultimap<K, V, C>) map, key));
        return new KeyObserver<K, V, C>(this, key);
    }

    /**
     * Contract for subclasses: the object returned by addState comes back as the state of
     * notifyAdd for the same key and value, together with whether the add changed anything.
     * removeState pairs with notifyRemove, and prepareRemove with notifyKeyClear.
     */
    public abstract Object addState(K key, V value);
    public abstract void notifyAdd(K key, V value, boolean result, Object state);
    public abstract Object removeState(Object key, Object value);
    public abstract void notifyRemove(Object key, Object value, boolean result, Object state);
    public abstract Object prepareRemove(Object key);    
    public abstract void notifyKeyClear(Object key, C collection, Object state);

    /**
     * Delegates to createState, so subclasses need to override only that hook.
     */
    protected Object preparePut(K key, C value) {
        return createState(key, value);
    }

    /**
     * Removing a key from the map is reported as a clear of that key, carrying the removed
     * collection.
     */
    public void afterRemove(Object key, C oldValue, Object state) {
        notifyKeyClear(key, oldValue, state);
    }

    /**
     * Reorders the arguments: onReplace takes the old collection before the new one.
     */
    protected void afterPut(K key, C newValue, C oldValue, Object state) {
        onReplace(key, oldValue, newValue, state);
    }

    /**
     * View of all values. Adds are refused, read queries go to the base value collection, and
     * removal goes through the observed entry iterator.
     */
    private final class ObservedValues extends AbstractCollection<V> {
        private final Collection<V> delegate;

        public ObservedValues (Collection<V> delegate) {
            this.delegate = delegate;
        }

        /**
         * A value cannot be added without a key, so both add methods throw.
         */
        public boolean add(V v) {
            throw new UnsupportedOperationException();
        }

        public boolean addAll(Collection<? extends V> vCollection) {
            throw new UnsupportedOperationException();
        }

        /**
         * Clears the whole multimap, so the multimap's own clear hooks run.
         */
        public void clear() {
            AbstractObservableMultimap.this.clear();
        }

        public Iterator<V> iterator() {
            return new Iterator<V>() {
                // Created from entryCollection() when the iterator is made, so next and remove
                // follow that entry order.
                private final Iterator<Map.Entry<K,V>> entryIterator;
                { entryIterator = entryCollection().iterator(); }
                public boolean hasNext() {
                    return entryIterator.hasNext();
                }
                public V next() {
                    return entryIterator.next().getValue();
                }
                public void remove() {
                    // Removes the current entry through ObservedEntries, which runs removeState
                    // before the removal and notifyRemove after it.
                    entryIterator.remove();
                }
            };
        }
        
        public boolean contains(Object o) {
            // Read-only queries go to the base values directly, since they change nothing and need
            // no notification.
            return delegate.contains(o);
        }

        public boolean containsAll(Collection<?> collection) {
            return delegate.containsAll(collection);
        }

        public boolean equals(Object obj) {
            // Equality and hash match the base value collection, not this wrapper's identity.
            return delegate.equals(obj);
        }

        public int hashCode() {
            return delegate.hashCode();
        }

        public boolean isEmpty() {
            return delegate.isEmpty();
        }

        public int size() {
            return delegate.size();
        }

        public Object[] toArray() {
            return delegate.toArray();
        }

        public <T> T[] toArray(T[] a) {
            return delegate.toArray(a);
        }
    }

    /**
     * Entry view whose wrapper hooks are turned into multimap callbacks using each entry's key and
     * value.
     */
    private final class ObservedEntries extends AbstractCollectionWrapper<Map.Entry<K, V>> {
        public ObservedEntries (Collection<Map.Entry<K, V>> delegate) {
            super(delegate);
        }

        protected void notifyEntryAdd (Map.Entry<K, V> e, boolean added, Object state) {
            // A null entry produces no callback.
            if (e != null) AbstractObservableMultimap.this.notifyAdd(e.getKey(), e.getValue(), added, state);
        }

        protected void finishClear (Object state) {
            // The clear ends with the multimap's afterClear, after clearCollection has cleared the
            // map through clearMap.
            AbstractObservableMultimap.this.afterClear(state);
        }

        protected void afterRemove(Object removed, boolean result, Object state) {
            // Only successful removals are reported. A failed removal produces no notifyRemove,
            // even though removeState already ran for an entry argument.
            if (removed != null && result) {
                Map.Entry<K, V> e = (Map.Entry<K, V>) removed;
                AbstractObservableMultimap.this.notifyRemove(e.getKey(), e.getValue(), result, state);
            }
        }

        protected void clearCollection(Object state) {
            AbstractObservableMultimap.this.clearMap(state);
        }

        /**
         * A null entry gets null state and no addState call.
         */
        protected Object addEntryState (Map.Entry<K, V> e) {
            return e != null ? AbstractObservableMultimap.this.addState(e.getKey(), e.getValue()) : null;
        }

        protected Object prepareClear () {
            return AbstractObservableMultimap.this.prepareClear();
        }

        protected Object prepareRemove (Object remove) {
            // Arguments that are not Map.Entry get null state and skip removeState.
            if (remove instanceof Map.Entry) {
                Map.Entry<K, V> e = (Map.Entry<K, V>) remove;
                return AbstractObservableMultimap.this.removeState(e.getKey(), e.getValue());
            }
            return null;
        }

        /**
         * prepareAdd and afterAdd route through addEntryState and notifyEntryAdd, so both add
         * paths share one null check.
         */
        protected Object prepareAdd (Map.Entry<K, V> e) {
            return addEntryState(e);
        }

        protected void afterAdd (Map.Entry<K, V> e, boolean added, Object state) {
            notifyEntryAdd(e, added, state);
        }
    }

    /**
     * Value factory for the WeakMultimap path. Creating and wrapping collections is left to the
     * base factory; only keyListener changes, returning the owner's observer for the key.
     */
    private static final class ObserverFactoryAdapter<K, V, C extends Collection<V>>
            extends AbstractCollectionFactory<V,C> {
        private final AbstractCollectionFactory<V, C> delegateFactory;
        /**
         * Not final, because it is assigned once, right after the owning multimap's super call
         * returns.
         */
        private AbstractObservableMultimap<K, V, C> owner;

        ObserverFactoryAdapter (AbstractCollectionFactory<V,C> delegateFactory) {
            this.delegateFactory = delegateFactory;
        }

        void setOwner (AbstractObservableMultimap<K, V, C> owner) {
            this.owner = owner;
        }

        public C wrap(C collection, CollectionListener<V> listener) {
            return delegateFactory.wrap(collection, listener);
        }

        public C createCollection() {
            return delegateFactory.createCollection();
        }

        @Override
        public <K1> CollectionListener<V> keyListener(WeakMultimap<K1, V, C> multimap, K1 key) {
            // Checked only when assertions are enabled. It confirms that the listener is requested
            // by the owner's own map.
            assert multimap == owner.map;
            // The owner's filter is null and delegateFactory is non-null, so this yields a
            // PairedObserver that also carries the base factory's key listener for the same key.
            return  owner.createObserver((K) key, delegateFactory);
        }
    }

    /**
     * List-valued version of the multimap. Its observers also carry index-level events, routed to
     * the ListMultimapObserver methods.
     */
    public static abstract class ObservableListMultimap<K, V, C extends List<V>>
            extends AbstractObservableMultimap<K, V, C>
            implements ListMultimapObserver<K, V, C> {

        public ObservableListMultimap(Map<K, C> map, Class<K> keyType, AbstractCollectionFactory<V, C> base) {
            super(map, keyType, base);
        }

        /**
         * Goes through the base constructor that looks up a decorator registered for collType.
         */
        public ObservableListMultimap (Multimap<K, V, C> base, Class<C> collType) {
            super(base, collType);
        }

        protected ObservableListMultimap (Multimap<K, V, C> base, CollectionFilter<V, C> observerFactory) {
            super(base, observerFactory);
        }

        /**
         * Same choice as the base createObserver, but the observers also implement ListListener
         * so indexed list changes reach the multimap.
         */
        protected CollectionListener<V> createObserver (K key, AbstractCollectionFactory<V, C> delegateFactory) {
            if (observerFactory == null && delegateFactory != null)
                return new PairedListObserver<K, V, C>(this, key, delegateFactory.keyListener(
                        (WeakMultimap<K, V, C>) map, key));
            return new KeyListObserver<K, V, C>(this, key);
        }

        /**
         * As wired by the observers below, addListState precedes notifyListAdd. setListState
         * precedes an indexed removal, whose after call is notifyListSet. removeListState precedes
         * an indexed set, whose after call is notifyListReplace with the old and new values.
         */
        public abstract void notifyListAdd(K key, int index, V value, Object state);
        public abstract void notifyListSet(K key, int index, V value, Object state);
        public abstract void notifyListReplace(K key, int index, V value, V newValue, Object state);
        public abstract Object addListState(K key, int index, V value);
        public abstract Object setListState(K key, int index, V value);
        public abstract Object removeListState(K key, int index, V value);

        /**
         * The collection observer is wrapped by Decorators.wrapCollection in the constructor. That
         * is what makes the ListListener casts below valid.
         */
        protected static final class PairedListObserver<K, V, C extends List<V>>
                extends PairedObserver<K, V, C>
                implements ListListener<V> {

            public PairedListObserver(ListMultimapObserver<K, V, C> multimapObserver,
                    K key, CollectionListener<V> collectionObserver) {
                super(multimapObserver, key,
                        Decorators.wrapCollection(collectionObserver));
            }

            /**
             * Unpacks the Pair built in beforeAdd, with first as the multimap state and second as
             * the collection state. A null state means both were null. Example: if beforeAdd
             * returned Pair(s, null), the collection observer gets null and notifyListAdd gets s.
             * The collection observer is notified first here.
             */
            public void afterAdd(List<? extends V> list, int index, V value, Object state) {
                Object delegateState, wrappedState;
                if (state == null) delegateState = wrappedState = null;
                else {
                    Pair e = (Pair) state;
                    delegateState = e.first;
                    wrappedState = e.second;
                }
                ((ListListener<V>) collectionObserver).afterAdd(
                        list, index, value, wrappedState);
                ((ListMultimapObserver<K, V, C>) multimapObserver).notifyListAdd(
                        key, index, value, delegateState);
            }

            /**
             * Notifies the multimap first, through notifyListSet, then the collection observer:
             * the reverse of afterAdd.
             */
            public void afterRemove(List<? extends V> list, int index, V value, Object state) {
                Object delegateState, wrappedState;
                if (state == null) delegateState = wrappedState = null;
                else {
                    Pair e = (Pair) state;
                    delegateState = e.first;
                    wrappedState = e.second;
                }
                ((ListMultimapObserver<K, V, C>) multimapObserver).notifyListSet(
                        key, index, value, delegateState);
                ((ListListener<V>) collectionObserver).afterRemove(
                        list, index, value, wrappedState);
            }

            /**
             * Hands the multimap both the old value and newValue before the collection observer
             * sees the change.
             */
            public void afterSet(List<? extends V> list, int index, V value, V newValue, Object state) {
                Object delegateState, wrappedState;
                if (state == null) delegateState = wrappedState = null;
                else {
                    Pair e = (Pair) state;
                    delegateState = e.first;
                    wrappedState = e.second;
                }
                ((ListMultimapObserver<K, V, C>) multimapObserver).notifyListReplace(
                        key, index, value, newValue, delegateState);
                ((ListListener<V>) collectionObserver).afterSet(
                        list, index, value, newValue, wrappedState);
            }

            /**
             * The collection observer is asked first here, and its afterAdd also runs first.
             */
            public Object beforeAdd(List<? extends V> list, int index, V v) {
                Object wrappedState = ((ListListener<V>) collectionObserver).beforeAdd(
                        list, index, v);
                Object delegateState = ((ListMultimapObserver<K, V, C>) multimapObserver)
                        .addListState(key, index, v);
                return (delegateState == null && wrappedState == null)
                        ? null
                        : new Pair(delegateState, wrappedState);
            }

            /**
             * The multimap state comes from setListState, queried before the collection observer.
             * When both are null, no Pair is created.
             */
            public Object beforeRemove(List<? extends V> list, int index, V v) {
                Object delegateState = ((ListMultimapObserver<K, V, C>) multimapObserver)
                        .setListState(key, index, v);
                Object wrappedState = ((ListListener<V>) collectionObserver).beforeRemove(
                        list, index, v);
                return (delegateState == null && wrappedState == null)
                        ? null
                        : new Pair(delegateState, wrappedState);
            }

            /**
             * The multimap state comes from removeListState. It is packed with the collection
             * observer's state, just as in beforeRemove.
             */
            public Object beforeSet(List<? extends V> list, int index, V v) {
                Object delegateState = ((ListMultimapObserver<K, V, C>) multimapObserver)
                        .removeListState(key, index, v);
                Object wrappedState = ((ListListener<V>) collectionObserver).beforeSet(
                        list, index, v);
                return (delegateState == null && wrappedState == null)
                        ? null
                        : new Pair(delegateState, wrappedState);
            }
        }

        /**
         * Single-observer list variant. Each index event goes straight to the multimap with the
         * state unchanged, using the same method pairing as PairedListObserver.
         */
        protected static final class KeyListObserver<K, V, C extends List<V>>
                extends KeyObserver<K, V, C>
                implements ListListener<V> {

            public KeyListObserver(ListMultimapObserver<K, V, C> delegateObserver, K key) {
                super(delegateObserver, key);
            }

            public void afterAdd(List<? extends V> list, int index, V value, Object state) {
                ((ListMultimapObserver<K, V, C>) multimapObserver).notifyListAdd(
                        key, index, value, state);
            }

            public void afterRemove(List<? extends V> list, int index, V value, Object state) {
                ((ListMultimapObserver<K, V, C>) multimapObserver).notifyListSet(
                        key, index, value, state);
            }

            public void afterSet(List<? extends V> list, int index, V value, V newValue, Object state) {
                ((ListMultimapObserver<K, V, C>) multimapObserver).notifyListReplace(
                        key, index, value, newValue, state);
            }

            public Object beforeAdd(List<? extends V> list, int index, V v) {
                return ((ListMultimapObserver<K, V, C>) multimapObserver).addListState(key, index, v);
            }

            public Object beforeRemove(List<? extends V> list, int index, V v) {
                return ((ListMultimapObserver<K, V, C>) multimapObserver).setListState(key, index, v);
            }

            public Object beforeSet(List<? extends V> list, int index, V v) {
                return ((ListMultimapObserver<K, V, C>) multimapObserver).removeListState(key, index, v);
            }
        }
    }

    // States are Pairs of (multimap observer state, collection observer state).
    protected static class PairedObserver<K, V, C extends Collection<V>>
            implements CollectionListener<V> {
        /**
         * Fixed at creation. Every callback reports under this key, whatever the container holds.
         */
        final K key;
        final MultimapObserver<K, V, C> multimapObserver;
        final CollectionListener<V> collectionObserver;

        PairedObserver (MultimapObserver<K, V, C> observer,
                K key, CollectionListener<V> delegateObserver) {
            this.multimapObserver = observer;
            this.key = key;
            this.collectionObserver = delegateObserver;
        }

        /**
         * A null state means beforeAdd found both parts null. The collection observer is told
         * before the multimap.
         */
        public void afterAdd(Collection<? extends V> container, V v, boolean added, Object state) {
            Object delegateState, wrappedState;
            if (state == null) delegateState = wrappedState = null;
            else {
                Pair e = (Pair) state;
                delegateState = e.first;
                wrappedState = e.second;
            }
            collectionObserver.afterAdd(container, v, added, wrappedState);
            multimapObserver.notifyAdd(key, v, added, delegateState);
        }

        public void afterClear(Collection<? extends V> container, Object state) {
            Object delegateState, wrappedState;
            if (state == null) delegateState = wrappedState = null;
            else {
                Pair e = (Pair) state;
                delegateState = e.first;
                wrappedState = e.second;
            }
            collectionObserver.afterClear(container, wrappedState);
            // The container is cast to C unchecked. Under erasure no check happens at this point.
            multimapObserver.notifyKeyClear(key, (C) container, delegateState);
        }

        public void afterRemove(Collection<? extends V> container, Object v, boolean removed, Object state) {
            Object delegateState, wrappedState;
            if (state == null) delegateState = wrappedState = null;
            else {
                Pair e = (Pair) state;
                delegateState = e.first;
                wrappedState = e.second;
            }
            // On removal the multimap is notified before the collection observer, the opposite
            // order to afterAdd and afterClear.
            multimapObserver.notifyRemove(key, v, removed, delegateState);
            collectionObserver.afterRemove(container, v, removed, wrappedState);
        }

        /**
         * The collection observer is queried first. Two null states collapse to null, so untracked
         * changes allocate no Pair.
         */
        public Object beforeAdd(Collection<? extends V> container, V v) {
            Object wrappedState = collectionObserver.beforeAdd(container, v);
            Object delegateState = multimapObserver.addState(key, v);
            return (delegateState == null && wrappedState == null)
                    ? null
                    : new Pair(delegateState, wrappedState);
        }

        /**
         * A collection clear counts as removing the key on the multimap side. Hence prepareRemove
         * here and notifyKeyClear in afterClear.
         */
        public Object beforeClear(Collection<? extends V> container) {
            Object delegateState = multimapObserver.prepareRemove(key);
            Object wrappedState = collectionObserver.beforeClear(container);
            return (delegateState == null && wrappedState == null)
                    ? null
                    : new Pair(delegateState, wrappedState);
        }

        /**
         * The multimap is queried before the collection observer, matching the order used in
         * afterRemove.
         */
        public Object beforeRemove(Collection<? extends V> container, Object existing) {
            Object delegateState = multimapObserver.removeState(key, existing);
            Object wrappedState = collectionObserver.beforeRemove(container, existing);
            return (delegateState == null && wrappedState == null)
                    ? null
                    : new Pair(delegateState, wrappedState);
        }
    }

    /**
     * Single-observer version. States pass straight through without a Pair, and a collection clear
     * is reported through prepareRemove and notifyKeyClear.
     */
    protected static class KeyObserver<K, V, C extends Collection<V>>
            implements CollectionListener<V> {
        final K key;
        final MultimapObserver<K, V, C> multimapObserver;

        KeyObserver (MultimapObserver<K, V, C> delegateObserver, K key) {
            this.multimapObserver = delegateObserver;
            this.key = key;
        }

        public void afterAdd(Collection<? extends V> container, V v, boolean added, Object state) {
            multimapObserver.notifyAdd(key, v, added, state);
        }

        public void afterClear(Collection<? extends V> container, Object state) {
            multimapObserver.notifyKeyClear(key, (C) container, state);
        }

        public void afterRemove(Collection<? extends V> container, Object v, boolean removed, Object state) {
            multimapObserver.notifyRemove(key, v, removed, state);
        }

        public Object beforeAdd(Collection<? extends V> container, V v) {
            return multimapObserver.addState(key, v);
        }

        public Object beforeRemove(Collection<? extends V> container, Object value) {
            return multimapObserver.removeState(key, value);
        }

        public Object beforeClear(Collection<? extends V> container) {
            return multimapObserver.prepareRemove(key);
        }
    }
}
