/*
 * Decorates lists so that indexed edits and plain collection edits both reach a listener. The
 * three factories differ in the class they return: ListFactory returns the RandomAccess subclass
 * only for RandomAccess delegates, ObservableListFactory always returns the plain class, and
 * ListCollectionFactory always returns the RandomAccess one. Factories given a plain
 * CollectionListener first adapt it with Decorators.wrapCollection.
 */
package com.velmetia.collect;

import com.velmetia.collect.hooks.CollectionFilter;
import com.velmetia.collect.hooks.CollectionListener;
import com.velmetia.collect.hooks.ListListener;

import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

/**
 * List wrapper that reports both indexed changes and plain collection changes to one
 * ListListener.
 */
public class ObservableList<E> extends HookedList<E> {

    private final ListListener<? super E> listObserver;

    public static final class ListFactory<E> implements CollectionFilter<E, List<E>> {
        public final ObservableList<E> filter(List<E> delegate, CollectionListener<? super E> observer) {
            // A plain CollectionListener is adapted to ListListener so index events can be sent
            // to it.
            return create(delegate, Decorators.wrapCollection(observer));
        }

        public ObservableList<E> create(List<E> delegate, ListListener<? super E> listObserver) {
            // Keeps the marker faithful to the delegate. An ArrayList delegate yields
            // RandomAccessObservableList, while a LinkedList yields the plain ObservableList.
            return delegate instanceof RandomAccess
                    ? new RandomAccessObservableList<E>(delegate, listObserver)
                    : new ObservableList<E>(delegate, listObserver);
        }
    }

    public static final class ObservableListFactory<E> implements CollectionFilter<E, List<E>> {
        public final ObservableList<E> filter(List<E> delegate, CollectionListener<? super E> observer) {
            // Unlike ListFactory, this ignores RandomAccess, so callers never see the marker.
            return create(delegate, Decorators.wrapCollection(observer));
        }

        public ObservableList<E> create(List<E> delegate, ListListener<? super E> listObserver) {
            return new ObservableList<E>(delegate, listObserver);
        }
    }

    /**
     * Adds no behaviour, only the RandomAccess marker.
     */
    public static class RandomAccessObservableList<E> extends ObservableList<E>
            implements RandomAccess {

        public RandomAccessObservableList(List<E> delegate, ListListener<? super E> listObserver) {
            super(delegate, listObserver);
        }
    }

    /**
     * Always returns the RandomAccess variant. filter accepts any Collection, but casts it to
     * List, so a non-List fails with ClassCastException.
     */
    public static final class ListCollectionFactory<E> implements CollectionFilter {
        public final RandomAccessObservableList<E> createObserved(List<E> delegate, CollectionListener<? super E> observer) {
            return create(delegate, Decorators.wrapCollection(observer));
        }

        public RandomAccessObservableList<E> create(List<E> delegate, ListListener<? super E> listObserver) {
            return new RandomAccessObservableList<E>(delegate, listObserver);
        }

        public Collection filter(Collection delegate, CollectionListener observer) {
            // The raw cast to List is made before any listener adaptation.
            return createObserved((List) delegate, observer);
        }
    }

    public ObservableList(List<E> delegate, ListListener<? super E> listObserver) {
        super(delegate);
        this.listObserver = listObserver;
    }

    /**
     * Index hooks give the listener the position as well as the element.
     */
    protected void afterAdd(int index, E e, Object state) {
        listObserver.afterAdd(this, index, e, state);
    }

    protected void afterRemove(int index, E e, Object state) {
        listObserver.afterRemove(this, index, e, state);
    }

    protected void afterSet(int index, E oldValue, E newValue, Object state) {
        // afterSet receives both the replaced value and the new one.
        listObserver.afterSet(this, index, oldValue, newValue, state);
    }

    protected Object prepareAdd(int index, E e) {
        return listObserver.beforeAdd(this, index, e);
    }

    protected Object prepareSet(int index, E e) {
        return listObserver.beforeSet(this, index, e);
    }

    protected Object prepareRemove(int index, E e) {
        return listObserver.beforeRemove(this, index, e);
    }

    /**
     * Plain collection hooks go to the same listener's CollectionListener methods, still with this
     * list as the container.
     */
    protected void afterAdd(E e, boolean result, Object state) {
        listObserver.afterAdd(this, e, result, state);
    }

    protected void finishClear(Object state) {
        listObserver.afterClear(this, state);
    }

    protected void afterRemove(Object o, boolean result, Object state) {
        listObserver.afterRemove(this, o, result, state);
    }

    protected Object prepareAdd(E e) {
        return listObserver.beforeAdd(this, e);
    }

    protected Object prepareClear() {
        return listObserver.beforeClear(this);
    }

    protected Object prepareRemove(Object o) {
        return listObserver.beforeRemove(this, o);
    }
}
