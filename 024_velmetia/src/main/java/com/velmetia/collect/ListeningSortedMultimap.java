/*
 * Wraps a sorted multimap or a sorted map of collections so that each mutation hook of the sorted
 * view base class is forwarded to one listener, always with this decorator as the first argument.
 * Prepare-style hooks return the listener's Object unchanged, and after-style hooks pass their
 * container Object through. The nested factory builds one decorator for each create call from a
 * stored value type. The nested list variant adds the index based hooks and casts its raw base
 * class arguments back to K, V and C before it calls a ListMutationHooks listener.
 */
package com.velmetia.collect;

import com.velmetia.multimap.AbstractCollectionFactory;
import com.velmetia.multimap.SortedListMultimap;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;

/**
 * Sorted multimap which forwards each of its mutation hooks to a listener.
 */
public class ListeningSortedMultimap<K, V, C extends Collection<V>> extends AbstractSortedMapView<K, V, C> {
    /**
     * Package-private and final. It is assigned once by each constructor and not null-checked, so
     * every hook below throws NullPointerException if it was given null.
     */
    final MultimapDecoratorFunction<? super K,? super V,? super C> listener;

        /**
         * The value type is fixed per factory and reused for every decorator it builds. Only
         * SortedListMultimap inputs are accepted here, not a bare SortedMap.
         */
        public static class ListeningSortedMultimapFactory<K, V, C extends Collection<V>> implements MultimapDecorator<K, V, C, SortedListMultimap<K, V, C>> {

            final Class<C>          valueType;

            public ListeningSortedMultimapFactory(Class<C> valueType){
                this.valueType = valueType;
            }

            @Override
            public ListeningSortedMultimap<K, V, C> create(SortedListMultimap<K, V, C> multimap, MultimapDecoratorFunction<? super K, ? super V, ? super C> listener){
                // Always returns a fresh decorator; nothing is cached between calls.
                return new ListeningSortedMultimap<K, V, C>(multimap, valueType, listener);
            }
        }

        /**
         * List valued variant which additionally forwards the index based hooks.
         */
        public static class ListeningSortedMapMultimap<K, V, C extends List<V>> extends AbstractListSortedMapView{
            /**
             * Needs the list-aware listener type because the index based hooks call its extra
             * methods.
             */
            protected final MultimapDecoratorFunction.ListMutationHooks<? super K,? super V,? super C> listener;




            /**
             * Wraps an existing sorted multimap, whose list type c is given to the base view.
             */
            public ListeningSortedMapMultimap(SortedListMultimap<K, V, C> multimap, Class<C> c, MultimapDecoratorFunction.ListMutationHooks<? super K, ? super V, ? super C> listener){
                super(multimap, c);
                this.listener = listener;
            }

            /**
             * Builds the view over a backing sorted map instead, with valueFactory creating each
             * key's list.
             */
            public ListeningSortedMapMultimap(SortedMap<K, C> map, Class<K> keyTypeInf,
                    AbstractCollectionFactory<V, C> valueFactory,
                    MultimapDecoratorFunction.ListMutationHooks<? super K, ? super V, ? super C> listener) {
                super(map, keyTypeInf, valueFactory);
                this.listener = listener;
            }

            @Override
            public void notifyAdd(Object key, Object value, boolean isAdded, Object container) {
                // The raw base class delivers key and value as Object, and the casts to K and V
                // are unchecked. A mistyped element therefore passes through here and fails only
                // where the listener uses it.
                listener.afterInsert(this, (K)key, (V) value, isAdded, container);

            }

            @Override
            protected void afterClear(Object key) {
                listener.afterClear(this, key);
            }

            /**
             * Typed counterpart of onReplace. The raw override at the bottom casts and delegates
             * here, so overriding this method changes every replace notification.
             */
            public void onListReplace(K key, C oldValue, C newValue, Object container) {
                listener.afterPut(this, key, oldValue, newValue, container);

            }

            /**
             * Reached from notifyKeyClear after an unchecked cast of the cleared collection to C.
             */
            public void notifyListClear(Object key, C cleared, Object container) {
                listener.afterRemove(this, key, cleared, container);

            }

            @Override
            public void notifyRemove(Object key, Object value, boolean isRemoved, Object container) {
                listener.afterDelete(this, key, value, isRemoved, container);
            }

            @Override
            public Object addState(Object key, Object v) {
                return listener.prepareInsert(this, (K)key, (V)v);
            }

            @Override
            protected Object prepareClear() {
                return listener.prepareClear(this);
            }

            /**
             * Forwards to the listener's preparePut. The createState override below calls this,
             * so overriding it redirects both.
             */
            public Object removeValues(K key, C valueList) {
                return listener.preparePut(this, key, valueList);
            }

            @Override
            public Object prepareRemove(Object key) {
                return listener.prepareRemove(this, key);
            }

            @Override
            public Object removeState(Object key, Object value) {
                return listener.prepareDelete(this, key, value);
            }

            @Override
            public void notifyListAdd(Object key, int index, Object value, Object container) {
                // The index is forwarded as given, without a bounds check against the key's list.
                listener.afterInsertAt(this, (K)key, index, (V)value, container);

            }

            @Override
            public void notifyListSet(Object key, int index, Object value, Object container) {
                listener.afterDeleteAt(this, (K)key, index, (V)value, container);
            }

            @Override
            public void notifyListReplace(Object key, int index, Object oldValue, Object newValue, Object container) {
                listener.afterSetAt(this, (K)key, index, (V)oldValue, (V)newValue, container);

            }

            @Override
            public Object addListState(Object key, int index, Object value) {
                return listener.prepareInsertAt(this, (K)key, index, (V)value);

            }

            @Override
            public Object setListState(Object key, int index, Object value) {
                return listener.prepareDeleteAt(this, (K)key, index, (V)value);
            }

            @Override
            public Object removeListState(Object key, int index, Object value) {
                return  listener.prepareSetAt(this, (K)key, index, (V)value);
            }

            @Override
            public Object createState(Object key, Collection collection) {
                // Goes through removeValues so that the typed method is the single path to
                // listener.preparePut.
                return removeValues((K)key, (C) collection);
            }

            /**
             * Adapts the raw base signature to the typed notifyListClear. The cast to C is
             * unchecked, so a non-List collection is not rejected here.
             */
            @Override
            public void notifyKeyClear(Object key, Collection collection, Object state) {
                notifyListClear(key, (C)collection, state);
            }

            /**
             * Both collections are cast to C without a runtime test and then forwarded through
             * onListReplace.
             */
            @Override
            public void onReplace(Object key, Collection oldC, Collection c, Object state) {
                onListReplace((K)key, (C)oldC, (C)c, state);
            }


        }




        /**
         * Builds the base view over a backing sorted map, with valueFactory supplying the
         * collection for each key.
         */
        public ListeningSortedMultimap(SortedMap<K, C> map, Class<K> keyType, AbstractCollectionFactory<V, C> valueFactory,
                MultimapDecoratorFunction<? super K, ? super V, ? super C> listener) {
            super(map, keyType, valueFactory);
            this.listener = listener;
        }

        /**
         * The raw Class bound lets a caller pass a collection class that is not exactly C. The
         * factory passes its Class<C>.
         */
        public ListeningSortedMultimap(SortedListMultimap<K, V, C>multimap, Class<? extends Collection> valueType, MultimapDecoratorFunction<? super K, ? super V, ? super C> listener) {
            super(multimap, valueType);
            this.listener = listener;
        }

        @Override
        public void notifyAdd(K key, V value, boolean isAdded, Object container) {
            listener.afterInsert(this, key, value, isAdded, container);

        }

        @Override
        protected void afterClear(Object key) {
            listener.afterClear(this, key);
        }

        @Override
        public void onReplace(K key, C oldValue, C newValue, Object container) {
             // The listener receives the old collection first, then the new one, in the same order
             // as this hook's own parameters.
             listener.afterPut(this, key, oldValue, newValue, container);
        }

        @Override
        public void notifyKeyClear(Object key, C cleared, Object container) {
            listener.afterRemove(this, key, cleared, container);
        }

        @Override
        public void notifyRemove(Object key, Object value, boolean isRemoved, Object container) {
            listener.afterDelete(this, key, value, isRemoved, container);

        }

        @Override
        public Object addState(K key, V value) {
            return listener.prepareInsert(this, key, value);
        }


        @Override
        protected Object prepareClear() {
            return this.listener.prepareClear(this);
        }

        @Override
        public Object createState(K key, C c) {
            // In this non-list class the typed hook calls preparePut directly, with no typed
            // intermediate method to override.
            return this.listener.preparePut(this, key, c);
        }

        @Override
        public Object prepareRemove(Object key) {
            return this.listener.prepareRemove(this, key);
        }

        @Override
        public Object removeState(Object key, Object value) {
            return listener.prepareDelete(this, key, value);
        }


}
