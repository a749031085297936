/*
 * Collection wrapper that reports each add, remove and clear to one CollectionListener, passing
 * itself as the container. The state the listener returns before a change comes back to it in the
 * matching after call. The nested factory lets this class serve as a CollectionFilter.
 */
package com.velmetia.collect;

import com.velmetia.collect.hooks.CollectionFilter;
import com.velmetia.collect.hooks.CollectionListener;

import java.util.Collection;

public class ObservableCollection<E> extends AbstractCollectionWrapper<E>  {

    private final CollectionListener<? super E> observer;

    public static final class ObservableCollectionFactory<E> implements CollectionFilter<E, Collection<E>> {
        public ObservableCollection<E> create(Collection<E> delegate, CollectionListener<? super E> observer) {
            return new ObservableCollection<E>(delegate, observer);
        }

        /**
         * Raw-typed bridge to CollectionFilter. Element types are not checked here.
         */
        public Collection filter(Collection delegate, CollectionListener observer) {
            return create(delegate, observer);
        }
    }

    public ObservableCollection(Collection<E> delegate, CollectionListener<? super E> observer) {
        super(delegate);
        this.observer = observer;
    }

    protected void afterAdd(E e, boolean result, Object state) {
        // Passes on the add result, so the listener learns whether the collection actually
        // changed.
        observer.afterAdd(this, e, result, state);
    }

    protected void finishClear(Object state) {
        // Completes a clear by handing the listener the state it returned from beforeClear.
        observer.afterClear(this, state);
    }

    protected void afterRemove(Object o, boolean result, Object state) {
        // The removal argument is an Object, not E, so the listener may receive values of any
        // type.
        observer.afterRemove(this, o, result, state);
    }

    /**
     * Whatever the listener returns is this wrapper's state for the change, which is passed back
     * to it in the matching after call.
     */
    protected Object prepareAdd(E e) {
        return observer.beforeAdd(this, e);
    }

    protected Object prepareClear() {
        return observer.beforeClear(this);
    }

    protected Object prepareRemove(Object o) {
        return observer.beforeRemove(this, o);
    }
}
