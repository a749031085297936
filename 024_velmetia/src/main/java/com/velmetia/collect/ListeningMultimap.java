/*
 * Wraps a multimap so that each mutation hook of the observable base class is forwarded to one
 * listener. Every hook passes this decorator as the first argument, so the listener sees the
 * wrapping view rather than the inner multimap. Prepare-style hooks return the Object the listener
 * produces, without change. After-style hooks hand the listener the container Object they receive,
 * unchanged. The nested list variant also forwards the index based hooks, and it casts the untyped
 * arguments of its raw base class back to K, V and C.
 */
package com.velmetia.collect;

import com.velmetia.multimap.AbstractCollectionFactory;
import com.velmetia.multimap.Multimap;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Multimap which forwards each of its mutation hooks to a listener, so listeners can add
 * behaviour to mutations.
 *
 * @param <K> key type
 * @param <V> value type
 * @param <C> collection type holding the values of one key
 */
public class ListeningMultimap<K, V, C extends Collection<V>> extends AbstractObservableMultimap<K, V, C> {
    /**
     * Set once in a constructor and never reassigned. Every hook dereferences it without a check,
     * so a null listener fails with NullPointerException only when the first hook fires.
     */
    protected final MultimapDecoratorFunction<? super K,? super V,? super C> listener;

    /**
     * Reusable factory. The value type is fixed when the factory is built and is shared by every
     * decorator it creates, while the wrapped multimap and the listener change with each call.
     */
    public static class ListeningMultimapFactory<K, V, C extends Collection<V>> implements MultimapDecorator<K, V, C, Multimap<K, V, C>> {

            final Class<C>          valueType;

            public ListeningMultimapFactory(Class<C> valueType){
                this.valueType = valueType;
            }

            /**
             * No instance is cached, so two calls with the same multimap give two independent
             * decorators, each with its own listener.
             */
            public ListeningMultimap<K, V, C> create(Multimap<K, V, C> multimap, MultimapDecoratorFunction<? super K, ? super V, ? super C> listener){
                return new ListeningMultimap<K, V, C>(multimap, valueType, listener);
            }
    }

    /**
     * The value type parameter is a raw Class bound, so it accepts a collection class that is not
     * exactly C. The factory passes its own Class<C> here.
     */
    public ListeningMultimap(Multimap<K, V, C>multimap, Class<? extends Collection> valueType, MultimapDecoratorFunction<? super K, ? super V, ? super C> listener) {
        super(multimap, valueType);
        this.listener = listener;
    }

    /**
     * Builds the base directly over a backing map, with valueFactory supplying the collection for
     * each key, instead of wrapping an existing multimap.
     */
    public ListeningMultimap(Map<K, C> map, Class<K> keyType, AbstractCollectionFactory<V, C> valueFactory, MultimapDecoratorFunction<? super K, ? super V, ? super C> listener) {
        super(map, keyType, valueFactory);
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
        // The returned Object is produced by the listener and is opaque to this class. It is
        // passed back to the caller as is.
        return listener.prepareInsert(this, key, value);
    }


    @Override
    protected Object prepareClear() {
        return this.listener.prepareClear(this);
    }

    @Override
    public Object createState(K key, C c) {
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


    /**
     * List valued variant which additionally forwards the index based hooks.
     */
    public static class ListeningMapMultimap<K, V, C extends List<V>> extends ObservableListMultimap{
        /**
         * Typed as ListMutationHooks rather than the plain decorator function because the index
         * based hooks below call methods that only that type offers.
         */
        protected final MultimapDecoratorFunction.ListMutationHooks<? super K,? super V,? super C> listener;


         /**
          * Unlike the outer factory, this one cannot pass the caller's listener straight to the
          * constructor. The constructor needs a ListMutationHooks, so the listener is adapted with
          * Decorators.wrapMultimap on every create call.
          */
         public static class ListeningMapMultimapFactory<K, V, C extends List<V>> implements MultimapDecorator<K, V, C, Multimap<K, V, C>> {

             private final Class<C> valueType;

            public ListeningMapMultimapFactory(Class<C> valueType){
                this.valueType = valueType;
            }

            public ListeningMapMultimap<K, V, C> create(Multimap<K, V, C> multimap, MultimapDecoratorFunction<? super K, ? super V, ? super C> listener){
                return new ListeningMapMultimap<K, V, C>(multimap, valueType, Decorators.wrapMultimap(listener));
            }
        }



        public ListeningMapMultimap(Multimap<K, V, C> multimap, Class<C> c, MultimapDecoratorFunction.ListMutationHooks<? super K, ? super V, ? super C> listener){
            super(multimap, c);
            this.listener = listener;
        }

        public ListeningMapMultimap(Map<K, C> map, Class<K> keyTypeInf,
                AbstractCollectionFactory<V, C> valueFactory,
                MultimapDecoratorFunction.ListMutationHooks<? super K, ? super V, ? super C> listener) {
            super(map, keyTypeInf, valueFactory);
            this.listener = listener;
        }

        @Override
        public void notifyAdd(Object key, Object value, boolean isAdded, Object container) {
            // The base class is raw, so key and value arrive as Object. The casts to K and V are
            // unchecked and do no runtime test here, so a mistyped element fails only where the
            // listener actually uses it.
            listener.afterInsert(this, (K)key, (V) value, isAdded, container);

        }

        @Override
        protected void afterClear(Object key) {
            listener.afterClear(this, key);
        }

        /**
         * Typed counterpart of onReplace. The raw override at the bottom casts its arguments and
         * delegates here, so a subclass that overrides this method changes what the listener sees
         * on every replace.
         */
        public void onListReplace(K key, C oldValue, C newValue, Object container) {
            listener.afterPut(this, key, oldValue, newValue, container);

        }

        /**
         * Reached through notifyKeyClear after its collection is cast to C. As with onListReplace,
         * overriding this method redirects every key clear.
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
         * Forwards to the listener's preparePut. The createState override below goes through this
         * method, so overriding it changes both.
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
            // The index is forwarded as given. This class does not check it against the size of
            // the key's list.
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
            // Routed through removeValues so that the typed method is the only path to
            // listener.preparePut.
            return removeValues((K)key, (C) collection);
        }

        /**
         * Bridges the raw base signature to the typed notifyListClear. The cast to C is unchecked,
         * so a collection that is not a List passes here and fails only if the listener treats it
         * as one.
         */
        @Override
        public void notifyKeyClear(Object key, Collection collection, Object state) {
            notifyListClear(key, (C)collection, state);
        }

        /**
         * Both collections are cast to C without a runtime check before they are handed to the
         * typed onListReplace.
         */
        @Override
        public void onReplace(Object key, Collection oldC, Collection c, Object state) {
            onListReplace((K)key, (C)oldC, (C)c, state);
        }


    }

}
