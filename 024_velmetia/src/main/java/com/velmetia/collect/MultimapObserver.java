/*
 * Callbacks a multimap receives around changes to one key's values, in before/after pairs. In the
 * observers shown, each before method's result is passed back as the state of its notify method.
 * The nested interface adds index-aware pairs for lists.
 */
package com.velmetia.collect;

import java.util.Collection;

public interface MultimapObserver<K, V, C extends Collection<V>> {

    public Object addState (K key, V v);
    public void notifyAdd (K key, V v, boolean result, Object state);

    public Object removeState (Object key, Object v);
    public void notifyRemove (Object key, Object v, boolean result, Object state);

    public Object prepareRemove(Object k);
    public void notifyKeyClear(Object key, C collection, Object state);

    public static interface ListMultimapObserver<K, V, C extends Collection<V>>
            extends MultimapObserver<K, V, C> {    
        public void notifyListAdd (K key, int index, V v, Object state);
        public Object addListState (K key, int index, V v);

        public void notifyListSet (K key, int index, V v, Object state);
        public Object setListState (K key, int index, V v);

        public void notifyListReplace (K key, int index, V v, V newValue, Object state);
        public Object removeListState (K key, int index, V v);
    }
}
