package com.velmetia.collect;

import java.util.Collection;

/**
 * Collection wrapper that passes each change to one listener. It gives the wrapper itself, not the
 * delegate, as the container.
 */
public class ObservableCollection<E> extends AbstractCollectionWrapper<E>  {

    private final CollectionListener<? super E> observer;

    public static final class ObservableCollectionFactory<E> implements ObserverFactory<E, Collection<E>> {
        public ObservableCollection<E> create(Collection<E> delegate, CollectionListener<? super E> observer) {
            return new ObservableCollection<E>(delegate, observer);
        }

        /**
         * Raw-typed bridge to ObserverFactory. Element types are not checked here.
         */
        public Collection observe(Collection delegate, CollectionListener observer) {
            return create(delegate, observer);
        }
    }

    public ObservableCollection(Collection<E> delegate, CollectionListener<? super E> observer) {
        super(delegate);
        this.observer = observer;
    }

    protected void afterAdd(E e, boolean result, Object state) {
        observer.notifyAdd(this, e, result, state);
    }

    protected void finishClear(Object state) {
        observer.notifyClear(this, state);
    }

    protected void afterRemove(Object o, boolean result, Object state) {
        observer.notifyRemove(this, o, result, state);
    }

    /**
     * Whatever the listener returns is this wrapper's state for the change, which is passed back
     * to it in the matching notify call.
     */
    protected Object prepareAdd(E e) {
        return observer.addState(this, e);
    }

    protected Object prepareClear() {
        return observer.clearState(this);
    }

    protected Object prepareRemove(Object o) {
        return observer.removeState(this, o);
    }
}
