/*
 * Wraps a List so that each add, remove and set, whether made on the list itself or through its
 * iterators, runs a subclass prepare hook first, then the change on the delegate, then a commit
 * hook that receives what the prepare hook returned. Reads such as get, indexOf and lastIndexOf go
 * straight to the delegate. Bulk inserts, removal by value and the end-append path all reduce to
 * the single-element hooks, so subclasses implement only prepare and commit for add, remove and
 * set. Whether the delegate is RandomAccess decides between index loops and iterator walks.
 */
package com.velmetia.collect.hooks;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public abstract class HookedList<E> extends AbstractHookedCollection<E> implements List<E> {

    // Stands in for the element passed to prepareRemove when the removed element is not known yet.
    protected static final Object ABSENT = new Object() {};
    
    /**
     * Fixed at construction from the delegate's RandomAccess marker; true selects index-based
     * loops in addAll and removal by value, false selects ListIterator walks that avoid repeated
     * positional lookups on linked lists.
     */
    protected final boolean randomAccess;

    public HookedList(List<E> list) {
        super(list);

        randomAccess = (list instanceof RandomAccess);
    }

    /**
     * {@inheritDoc}
     *
     * <p>This implementation calls {@link #prepareAdd(int, Object)} and
     * {@link #commitAdd(int, Object, Object)}, and calls
     * {@link #doAdd(int, Object, Object)} if the prepare hook doesn't throw an
     * exception.
     */
    @Override
    public void add(int index, E elem) {
        // Checked before any hook runs, so prepareAdd never sees an index outside 0..size; index
        // == size is allowed and appends.
        if (index < 0 || index > this.size()) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }

        Object hookObj = prepareAdd(index, elem);
        // The object returned by prepareAdd is handed unchanged to doAdd and commitAdd, so a
        // subclass can carry state across the three steps.
        doAdd(index, elem, hookObj);
        commitAdd(index, elem, hookObj);
    }

    /**
     * Override point for the actual insertion; the cast holds because the constructor only accepts
     * a List.
     */
    protected void doAdd(int index, E element, Object hookObj) {
        ((List<E>) delegate).add(index, element);
    }
 
    protected abstract Object prepareAdd(int index, E element);
    protected abstract void commitAdd(int index, E element, Object hookObj);

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        if (index < 0 || index > this.size()) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }

        // Each element goes through add or iter.add so its own prepare and commit hooks fire. With
        // index 2 and c = [a, b], add(2, a) then add(3, b) keeps c's order.
        if (randomAccess) {
            for (E elem : c) {
                add(index++, elem);
            }
        } else {
            // ListIterator.add inserts before the cursor and leaves the cursor after the new
            // element, so successive adds keep c's order without index arithmetic; these adds
            // reach prepareAdd and commitAdd through HookedListIterator.
            ListIterator<E> iter = this.listIterator(index);
            for (E elem : c) {
                iter.add(elem);
            }
        }

        // Gives true for any non-empty c, since every element is inserted; an empty c leaves the
        // list untouched and gives false.
        return !c.isEmpty();
    }

    @Override
    public E get(int index) {
        if (index < 0 || index >= this.size()) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }

        return ((List<E>) delegate).get(index);
    }

    @Override
    public int indexOf(Object o) {
        return ((List<E>) delegate).indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return ((List<E>) delegate).lastIndexOf(o);
    }

    @Override
    public Iterator<E> iterator() {
        // A full ListIterator is wrapped even for plain iteration so the remove hooks can learn
        // the removed element's index.
        return new HookedIterator(((List<E>) delegate).listIterator());
    }

    @Override
    public ListIterator<E> listIterator() {
        return new HookedListIterator(((List<E>) delegate).listIterator());
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        if (index < 0 || index > size()) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }

        return new HookedListIterator(((List<E>) delegate).listIterator(index));
    }

    /**
     * Bridges the generic before and after iterator callbacks to this list's indexed prepare and
     * commit hooks, so add, remove and set through a ListIterator produce the same hook calls as
     * the list methods.
     */
    private final class HookedListIterator extends AbstractHookedListIterator<E> {

        HookedListIterator(ListIterator<E> iterator) {
            super(iterator);
        }

        @Override
        protected Object beforeAdd(int index, E element) {
            return prepareAdd(index, element);
        }

        @Override
        protected void afterAdd(int index, E element, Object hookObj) {
            commitAdd(index, element, hookObj);
        }

        @Override
        protected Object beforeRemove(int index, E element) {
            return prepareRemove(index, element);
        }

        @Override
        protected void afterRemove(int index, E element, Object hookObj) {
            commitRemove(index, element, hookObj);
        }

        @Override
        protected Object beforeSet(int index, E previous, E element) {
            // prepareSet receives only the new element; the previous value reaches the hooks only
            // in commitSet.
            return prepareSet(index, element);
        }

        @Override
        protected void afterSet(int index, E previous, E element, Object hookObj) {
            commitSet(index, previous, element, hookObj);
        }

    }

    /**
     * @return the index at which the object was removed, or -1 if it was not found.
     */
    protected int removeFirstIndex(Object o, Object hookObj) {
        // Both paths end in remove(int) or an iterator remove, so the indexed remove hooks run for
        // the element that is removed.
        if (randomAccess) {
            return removeByScan(o);
        } else {
            return removeByIterator(o);
        }
    }

    @Override
    protected boolean removeElement(Object o, Object hookObj) {
        // True exactly when an element matching o was found and removed.
        if (removeFirstIndex(o, hookObj) > -1) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * For a null target the do-while advances until next() returns null, or returns -1 if the list
     * runs out first. After iter.remove() the cursor sits where the removed element was, so
     * nextIndex() is its index: removing null from [a, null, c] gives 1.
     */
    private int removeByIterator(final Object target) {
        if (target == null) {
            ListIterator<E> iter = listIterator();

            do {
                if (! iter.hasNext()) {
                    return -1;
                }
            } while (iter.next() != null);

            iter.remove();
            return iter.nextIndex();
        } else {
            ListIterator<E> iter = listIterator();

            while (iter.hasNext()) {
                E element = iter.next();

                if (target.equals(element)) {
                    iter.remove();
                    return iter.nextIndex();
                }
            }

            return -1;
        }
    }

    /**
     * Compares with == for null and equals otherwise, stopping at the first match; reading the
     * size once is enough because the method returns right after its one removal, which goes
     * through this.remove(i) so the hooks run.
     */
    private int removeByScan(final Object target) {
        int size = delegate.size();
        List<E> list = (List<E>) delegate;

        if (target == null) {
            for (int i = 0; i < size; i++) {
                if (list.get(i) == null) {
                    this.remove(i);
                    return i;
                }
            }
        } else {
            for (int i = 0; i < size; i++) {
                if (target.equals(list.get(i))) {
                    this.remove(i);
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     *
     * <p>This implementation calls {@link #prepareRemove(int, Object)} and
     * {@link #commitRemove(int, Object, Object)}, and calls
     * {@link #doRemove(int, Object)}.
     */
    @Override
    public E remove(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }

        // commitRemove, called after doRemove, is the first hook that sees the actual removed
        // element.
        Object hookObj = prepareRemove(index, (E) ABSENT);
        E elem = doRemove(index, hookObj);
        commitRemove(index, elem, hookObj);

        return elem;
    }

    protected E doRemove(int index, Object hookObj) {
        return ((List<E>) delegate).remove(index);
    }

    protected abstract Object prepareRemove(int index, E element);
    protected abstract void commitRemove(int index, E element, Object hookObj);

    @Override
    public E set(int index, E element) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }

        Object hookObj = prepareSet(index, element);
        E previous = doSet(index, element, hookObj);
        commitSet(index, previous, element, hookObj);

        return previous;
    }

    protected E doSet(int index, E element, Object hookObj) {
        return ((List<E>) delegate).set(index, element);
    }

    protected abstract Object prepareSet(int index, E element);
    protected abstract void commitSet(int index, E previous, E element, Object hookObj);

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        // fromIndex may equal size and toIndex may equal fromIndex, giving an empty view; on a
        // 5-element list subList(5, 5) passes both checks.
        if (fromIndex < 0 || fromIndex > size()) {
            throw new IndexOutOfBoundsException(String.valueOf(fromIndex));
        }
        if (toIndex < fromIndex || toIndex > size()) {
            throw new IndexOutOfBoundsException(String.valueOf(toIndex));
        }

        // The returned view is built from this list, the delegate's sublist over the same range,
        // and fromIndex.
        return new SortedSubListDecorator<E>(this, ((List<E>) delegate).subList(fromIndex, toIndex), fromIndex);
    }

    @Override
    protected Object prepareAdd(E e) {
        // The collection-level add always appends, so the indexed hook is given size() as the
        // index: on a 3-element list, prepareAdd(3, e).
        return prepareAdd(this.size(), e);
    }

    @Override
    protected void finishAdd(E e, boolean accepted, Object hookObj) {
        assert (accepted);

        // After the append the element sits at size() - 1, the same index prepareAdd was given: 3
        // on a list that is now 4 long.
        commitAdd(this.size() - 1, e, hookObj);
    }

    /**
     * Adapts plain Iterator removal to both hook families, the collection-level
     * prepareRemove/finishRemove and the indexed prepareRemove/commitRemove, carrying both hook
     * objects in one Pair.
     */
    private final class HookedIterator extends AbstractHookedIterator<E> {

        public HookedIterator(ListIterator<E> listIter) {
            super(listIter);
        }

        @Override
        protected void afterRemove(E element, Object hookObj) {
            // After removal the cursor has moved back one place, so nextIndex() equals the index
            // previousIndex() gave in beforeRemove; the indexed commit runs before the
            // collection-level finish.
            commitRemove(((ListIterator<E>) delegate).nextIndex(), element, ((Pair) hookObj).second);
            finishRemove(element, true, ((Pair) hookObj).first);
        }

        @Override
        protected Object beforeRemove(E element) {
            ListIterator<E> listIter = (ListIterator<E>) delegate;
            Object collectionHookObj = HookedList.this.prepareRemove(element);
            // previousIndex() is the position of the element just returned by next(), the one
            // about to be removed.
            Object iterHookObj = HookedList.this.prepareRemove(listIter.previousIndex(), element);
            return new Pair(collectionHookObj, iterHookObj);
        }

    }
    
}
