/*
 * Decorates a sorted map so that its put, remove and clear hooks each reach a MapHooks listener.
 * This decorator is passed as the first argument, and the state Objects from the prepare hooks are
 * passed through as given.
 */
package com.velmetia.collect;

import java.util.SortedMap;

/**
 * Decorates a sorted map with a listener which receives each of its mutation hooks.
 */
public class ListeningSortedMap<K,V> extends SortedMapDecorator<K, V>{
    protected final MapHooks<? super K,? super V> listener;

    /**
     * Stateless factory that creates one new decorator for each decorate call.
     */
    public static final class ListeningSortedMapFactory<K,V> implements MapDecorator<K,V,SortedMap<K,V>> {


            @Override
            public ListeningSortedMap<K,V> decorate(SortedMap<K,V> map, MapHooks<? super K,? super V> hooks) {
                return new ListeningSortedMap<K, V>(map,hooks);
            }

    }

    public ListeningSortedMap(SortedMap<K,V> map, MapHooks<? super K,? super V> listener) {
        super(map);
        this.listener = listener;
    }

    @Override
    protected void afterPut(K key, V newValue, V oldValue, Object state) {
        // The hook receives the new value before the old one, but the listener's afterPut takes
        // the old value first, so the two are swapped here. Keep this order if either signature
        // changes. For example, putting 7 over an existing 3 reaches the listener as oldValue 3,
        // newValue 7.
        listener.afterPut(this, key, oldValue, newValue, state);
    }

    @Override
    protected void afterClear(Object state) {

        listener.afterClear(this, state);
    }

    @Override
    protected void afterRemove(Object key, V oldValue, Object state) {
        listener.afterRemove(this, key, oldValue, state);

    }

    @Override
    protected Object preparePut(K key, V val) {
        return listener.preparePut(this, key, val);
    }

    @Override
    protected Object prepareClear() {
        return listener.prepareClear(this);
    }

    @Override
    protected Object prepareRemove(Object key) {
        return listener.prepareRemove(this, key);
    }


}
