/*
 * Map wrapper that reports puts, removals and clears to one MapHooks observer, passing itself as
 * the map. The nested factory exposes it as a MapDecorator.
 */
package com.velmetia.collect;

import java.util.Map;

public class ObservableMap<K, V> extends HookedMap<K,V> {

    protected final MapHooks<? super K, ? super V> mapObserver;

    public static final class ObservableMapFactory<K, V> implements MapDecorator<K, V, Map<K, V>> {

        public ObservableMap<K, V> create(Map<K, V> delegate, MapHooks<? super K, ? super V> observer) {
            return new ObservableMap<K, V>(delegate, observer);
        }

        public Map decorate(Map delegate, MapHooks observer) {
            return create(delegate, observer);
        }
    }

    public ObservableMap(Map<K, V> delegate, MapHooks<? super K, ? super V> observer) {
        super(delegate);
        this.mapObserver = observer;
    }
    
    protected void afterClear(Object state) {
        mapObserver.afterClear(this, state);
    }

    protected void afterPut(K key, V newValue, V oldValue, Object state) {
        // The argument order changes here: the hook receives oldValue before newValue.
        mapObserver.afterPut(this, key, oldValue, newValue, state);
    }

    protected void afterRemove(Object key, V oldValue, Object state) {
        mapObserver.afterRemove(this, key, oldValue, state);
    }

    protected Object prepareClear() {
        // The observer's returned object is this wrapper's state for the clear.
        return mapObserver.prepareClear(this);
    }

    protected Object preparePut(K key, V value) {
        return mapObserver.preparePut(this, key, value);
    }

    protected Object prepareRemove(Object key) {
        // The key is typed Object, so the observer may be asked about keys of any type.
        return mapObserver.prepareRemove(this, key);
    }
}
