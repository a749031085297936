/*
 * Wraps a List so that each change runs in three steps: a prepare hook returns a state object, the
 * backing list is changed, and an after hook receives that same state, as in add, remove and set.
 * Element-level adds from the wrapper become appends at the end. Iterators, value removal and
 * addAll at an index all go through these hooked indexed or iterator operations, so every change
 * made through this list reaches the hooks.
 */
package com.velmetia.collect;

import com.velmetia.collect.hooks.AbstractHookedIterator;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public abstract class HookedList<E> extends AbstractCollectionWrapper<E> implements List<E> {
  // Passed to prepareRemove when the element to be removed is not known yet.
  protected static final Object UNKNOWN_VALUE = new Object() {};

  /**
   * Taken once from the backing list's RandomAccess marker; it picks index loops over iterators in
   * addAll and value removal.
   */
  protected final boolean randomAccess;

  public HookedList(List<E> list) {
    super(list);
    randomAccess = list instanceof RandomAccess;
  }

  @Override
  public void add(int i, E e) {
    if (i<0 || i>size()) throw new IndexOutOfBoundsException(String.valueOf(i));
    // The state from prepareAdd goes unchanged to addToBacking and afterAdd; afterAdd runs only if
    // the backing add does not throw.
    final Object p = prepareAdd(i, e);
    addToBacking(i, e, p);
    afterAdd(i, e, p);
  }

  /**
   * Add the value to the backing collection.
   */
  protected void addToBacking(int i, E e, Object p) {
    ((List<E>) collection).add(i, e);
  }

  protected abstract Object prepareAdd(int i, E e);

  protected abstract void afterAdd(int i, E e, Object p);

  @Override
  public boolean addAll(int i, Collection<? extends E> c) {
    if (i<0 || i>size()) throw new IndexOutOfBoundsException(String.valueOf(i));
    // Each add(i++, e) runs the hooks once per element: inserting [x, y] at 1 into [a, b] calls
    // add(1, x) then add(2, y), giving [a, x, y, b]. The iterator path keeps the same order
    // because ListIterator.add places each element after the one added before it.
    if (randomAccess) {
      for (E e : c) {
        add(i++, e);
      }
    } else {
      final ListIterator<E> li = listIterator(i);
      for (E e : c) {
        li.add(e);
      }
    }
    // Every element of c is inserted, so any non-empty c counts as a change.
    return !c.isEmpty();
  }

  @Override
  public E get(int i) {
    if (i<0 || i>=size()) throw new IndexOutOfBoundsException(String.valueOf(i));
    return ((List<E>) collection).get(i);
  }

  @Override
  public int indexOf(Object o) {
    return ((List<E>) collection).indexOf(o);
  }

  @Override
  public int lastIndexOf(Object o) {
    return ((List<E>) collection).lastIndexOf(o);
  }

  @Override
  public Iterator<E> iterator() {
    // The backing ListIterator is kept so beforeRemove can read previousIndex.
    return new HookedIterator(((List<E>) collection).listIterator());
  }

  @Override
  public ListIterator<E> listIterator() {
    return new HookedListIterator(((List<E>) collection).listIterator());
  }

  @Override
  public ListIterator<E> listIterator(int i) {
    if (i<0 || i>size()) throw new IndexOutOfBoundsException(String.valueOf(i));
    return new HookedListIterator(((List<E>) collection).listIterator(i));
  }

  // Removes the first occurrence of o and returns its former index, or -1 if absent.
  protected int indexOfElement(Object o, Object p) {
    final int index =
        randomAccess ? removeFirstByIndex(o) : removeFirstByIterator(o);
    return index;
  }

  @Override
  protected boolean removeFromCollection(Object o, Object p) {
    final int index = indexOfElement(o, p);
    if (index > -1) {
      return true;
    }
    return false;
  }

  /**
   * Removes through this list's hooked listIterator so the remove hooks run. After next() and
   * remove(), the cursor sits where the removed element was, so nextIndex() is its former index:
   * removing b from [a, b, c] leaves nextIndex() at 1.
   */
  private int removeFirstByIterator(Object o) {
    if (o == null) {
      final ListIterator<E> i = listIterator();
      while (i.hasNext())
        if (i.next() == null) {
          i.remove();
          return i.nextIndex();
        }
    } else {
      final ListIterator<E> i = listIterator();
      while (i.hasNext())
        if (o.equals(i.next())) {
          i.remove();
          return i.nextIndex();
        }
    }
    return -1;
  }

  /**
   * Matches by index, null-safe, and removes through remove(i) so the hooks fire; the loop stops
   * at the first match, so the size read before it stays valid.
   */
  private int removeFirstByIndex(Object o) {
    final int ulen = this.collection.size();
    final List<E> l = (List)this.collection;
    if (o == null) {
      for (int i =0; i < ulen; i++) {
        if (l.get(i) == null) {
          remove(i);
          return i;
        }
      }
    } else {
      for (int i =0; i < ulen; i++) {
        if (o.equals(l.get(i))) {
          remove(i);
          return i;
        }
      }
    }
    return -1;
  }

  @Override
  public E remove(int i) {
    if (i<0 || i>=size()) throw new IndexOutOfBoundsException(String.valueOf(i));
    // The element is not read before removal, so prepareRemove gets the UNKNOWN_VALUE sentinel,
    // while afterRemove gets the element the backing list returned.
    final Object p = prepareRemove(i, (E)UNKNOWN_VALUE);
    final E e = removeFromBacking(i, p);
    afterRemove(i, e, p);
    return e;
  }

  /**
   * Remove the value from the backing collection.
   */
  protected E removeFromBacking(int i, Object p) {
    return ((List<E>) collection).remove(i);
  }

  protected abstract Object prepareRemove(int i, E e);

  protected abstract void afterRemove(int i, E e, Object p);

  @Override
  public E set(int i, E e) {
    if (i<0 || i>=size()) throw new IndexOutOfBoundsException(String.valueOf(i));
    final Object p = prepareSet(i, e);
    final E r = setInBacking(i, e, p);
    afterSet(i, r, e, p);
    return r;
  }

  /**
   * Sets the value in the backing collection.
   */
  protected E setInBacking(int i, E e, Object p) {
    return ((List<E>) collection).set(i, e);
  }

  protected abstract Object prepareSet(int i, E e);

  protected abstract void afterSet(int i, E oldE, E newE, Object p);

  @Override
  public List<E> subList(int fromIndex, int toIndex) {
    if (fromIndex<0 || fromIndex>size()) throw new IndexOutOfBoundsException(String.valueOf(fromIndex));
    if (toIndex<fromIndex||toIndex>size()) throw new IndexOutOfBoundsException(String.valueOf(toIndex));
    // The view wraps the backing sublist and keeps fromIndex as its offset into this list.
    return new SubListView<E>(this, ((List<E>) collection).subList(fromIndex, toIndex), fromIndex);
  }

  private final class HookedIterator extends AbstractHookedIterator<E> {
    public HookedIterator(ListIterator<E> i) {
      super(i);
    }

    @Override
    protected void afterRemove(E e, Object p) {
      // Pair.first holds the collection-level state and Pair.second the index-level state. This
      // order must match beforeRemove.
      final ListIterator<E> li = (ListIterator<E>) this.delegate;
      final Pair pp = (Pair)p;
      // After the removal the cursor has stepped back, so nextIndex() equals the previousIndex()
      // read in beforeRemove, which is the removed element's former index.
      HookedList.this.afterRemove(li.nextIndex(), e, pp.second);
      HookedList.this.afterRemove(e, true, pp.first);
    }

    @Override
    protected Object beforeRemove(E e) {
      final ListIterator<E> li = (ListIterator<E>) this.delegate;
      final Object p1 = HookedList.this.prepareRemove(e);
      // previousIndex() is the index of the element last returned by next(), the one about to be
      // removed.
      final Object p2 = HookedList.this.prepareRemove(li.previousIndex(), e);
      return new Pair(p1, p2);
    }
  }

  private final class HookedListIterator extends AbstractListIteratorWrapper<E> {
    HookedListIterator(ListIterator<E> i) { super(i); }

    @Override
    protected void afterAdd(int priorIndex, E e, Object p) {
      HookedList.this.afterAdd(priorIndex, e, p);
    }

    @Override
    protected void afterRemoveAt(int priorIndex, E e, Object p) {
      HookedList.this.afterRemove(priorIndex, e, p);
    }

    @Override
    protected void afterSet(int priorIndex, E oldE, E e, Object p) {
      HookedList.this.afterSet(priorIndex, oldE, e, p);
    }

    @Override
    protected Object prepareAdd(int priorIndex, E e) {
      return HookedList.this.prepareAdd(priorIndex, e);
    }

    @Override
    protected Object prepareRemoveAt(int priorIndex, E e) {
      return HookedList.this.prepareRemove(priorIndex, e);
    }

    @Override
    protected Object prepareSet(int priorIndex, E oldE, E newE) {
      // The list hook takes only the new value, so the old one is dropped here.
      return HookedList.this.prepareSet(priorIndex, newE);
    }
  }

  @Override
  protected Object prepareAdd(E e) {
    // Element-level adds append, so they are reported at index size(); with 3 elements the hook
    // sees index 3.
    return prepareAdd(size(), e);
  }

  @Override
  protected void afterAdd(E e, boolean changed, Object p) {
    // The appended element now sits at size()-1, the index prepareAdd was given; the assertion
    // expects a list append to always report a change.
    assert(changed);
    afterAdd(size()-1, e, p);
  }

}
