package com.velmetia.collect;

import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

/**
 * List wrapper that reports both indexed changes and plain collection changes to one
 * ListDecorator.
 */
public class ObservableList<E> extends HookedList<E> {

    private final ListDecorator<? super E> listObserver;

    /**
     * Keeps the RandomAccess marker: a RandomAccess delegate gets the RandomAccess subclass, so
     * callers testing for it keep indexed loops.
     */
    public static final class ListFactory<E> implements ObserverFactory<E, List<E>> {
        public final ObservableList<E> observe(List<E> delegate, CollectionListener<? super E> observer) {
            // A plain CollectionListener is adapted to ListDecorator so index events can be sent
            // to it.
            return create(delegate, Decorators.wrapCollection(observer));
        }

        public ObservableList<E> create(List<E> delegate, ListDecorator<? super E> listObserver) {
            return delegate instanceof RandomAccess
                    ? new RandomAccessObservableList<E>(delegate, listObserver)
                    : new ObservableList<E>(delegate, listObserver);
        }
    }

    /**
     * Always builds the plain ObservableList, whatever the delegate.
     */
    public static final class ObservableListFactory<E> implements ObserverFactory<E, List<E>> {
        public final ObservableList<E> observe(List<E> delegate, CollectionListener<? super E> observer) {
            return create(delegate, Decorators.wrapCollection(observer));
        }

        public ObservableList<E> create(List<E> delegate, ListDecorator<? super E> listObserver) {
            return new ObservableList<E>(delegate, listObserver);
        }
    }

    public static class RandomAccessObservableList<E> extends ObservableList<E>
            implements RandomAccess {

        public RandomAccessObservableList(List<E> delegate, ListDecorator<? super E> listObserver) {
            super(delegate, listObserver);
        }
    }

    /**
     * Always returns the RandomAccess variant. observe accepts any Collection, but casts it to
     * List, so a non-List fails with ClassCastException.
     */
    public static final class ListCollectionFactory<E> implements ObserverFactory {
        public final RandomAccessObservableList<E> createObserved(List<E> delegate, CollectionListener<? super E> observer) {
            return create(delegate, Decorators.wrapCollection(observer));
        }

        public RandomAccessObservableList<E> create(List<E> delegate, ListDecorator<? super E> listObserver) {
            return new RandomAccessObservableList<E>(delegate, listObserver);
        }

        public Collection observe(Collection delegate, CollectionListener observer) {
            return createObserved((List) delegate, observer);
        }
    }

    /**
     * Every hook passes this wrapper as the list, so listeners see the observed list and not the
     * delegate.
     */
    public ObservableList(List<E> delegate, ListDecorator<? super E> listObserver) {
        super(delegate);
        this.listObserver = listObserver;
    }

    protected void afterAdd(int index, E e, Object state) {
        listObserver.notifyListAdd(this, index, e, state);
    }

    protected void afterRemove(int index, E e, Object state) {
        listObserver.notifyListSet(this, index, e, state);
    }

    protected void afterSet(int index, E oldValue, E newValue, Object state) {
        listObserver.notifyListReplace(this, index, oldValue, newValue, state);
    }

    protected Object prepareAdd(int index, E e) {
        return listObserver.addListState(this, index, e);
    }

    protected Object prepareSet(int index, E e) {
        return listObserver.removeListState(this, index, e);
    }

    protected Object prepareRemove(int index, E e) {
        return listObserver.setListState(this, index, e);
    }

    protected void afterAdd(E e, boolean result, Object state) {
        listObserver.notifyAdd(this, e, result, state);
    }

    protected void finishClear(Object state) {
        listObserver.notifyClear(this, state);
    }

    protected void afterRemove(Object o, boolean result, Object state) {
        listObserver.notifyRemove(this, o, result, state);
    }

    protected Object prepareAdd(E e) {
        return listObserver.addState(this, e);
    }

    protected Object prepareClear() {
        return listObserver.clearState(this);
    }

    protected Object prepareRemove(Object o) {
        return listObserver.removeState(this, o);
    }
}
