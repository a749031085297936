// Stand-in for de.upb.tools.fca.FLinkedList (unserved library): a linked list with the
// position queries (from an index, neighbours, order of two elements) its callers use; like the
// library's, its iterators let the list change while they walk it (the tree rewriters replace and
// remove nodes during a visit): an iterator walks the elements as they stood when it was made.
package de.upb.tools.fca;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.ListIterator;

public class FLinkedList<E> extends LinkedList<E> {

    private static final long serialVersionUID = 1L;

    public FLinkedList() {
        super();
    }

    public FLinkedList(Collection<? extends E> c) {
        super(c);
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        ListIterator<E> walk = new ArrayList<E>(this).listIterator(index);
        return new ListIterator<E>() {
            private E last;
            public boolean hasNext() { return walk.hasNext(); }
            public E next() { return last = walk.next(); }
            public boolean hasPrevious() { return walk.hasPrevious(); }
            public E previous() { return last = walk.previous(); }
            public int nextIndex() { return walk.nextIndex(); }
            public int previousIndex() { return walk.previousIndex(); }
            public void remove() { walk.remove(); FLinkedList.this.remove(last); }
            public void set(E e) { walk.set(e); FLinkedList.this.set(FLinkedList.this.indexOf(last), last = e); }
            public void add(E e) { throw new UnsupportedOperationException(); }
        };
    }

    /** First index of o at or after from, or -1. */
    public int indexOf(Object o, int from) {
        ListIterator<E> it = listIterator(Math.max(0, Math.min(from, size())));
        while (it.hasNext()) {
            int index = it.nextIndex();
            E e = it.next();
            if (o == null ? e == null : o.equals(e)) {
                return index;
            }
        }
        return -1;
    }

    /** Last index of o at or before from, or -1. */
    public int lastIndexOf(Object o, int from) {
        if (from < 0) {
            return -1;
        }
        ListIterator<E> it = listIterator(Math.min(from + 1, size()));
        while (it.hasPrevious()) {
            int index = it.previousIndex();
            E e = it.previous();
            if (o == null ? e == null : o.equals(e)) {
                return index;
            }
        }
        return -1;
    }

    /** True if both are elements and x stands before y. */
    public boolean isBefore(Object x, Object y) {
        int ix = indexOf(x);
        int iy = indexOf(y);
        return ix >= 0 && iy >= 0 && ix < iy;
    }

    /** True if both are elements and x stands after y. */
    public boolean isAfter(Object x, Object y) {
        int ix = indexOf(x);
        int iy = indexOf(y);
        return ix >= 0 && iy >= 0 && ix > iy;
    }

    public E getNextOf(Object o) {
        return elementAt(indexOf(o), 1);
    }

    /** The element after the first occurrence of o at or after from. */
    public E getNextOf(Object o, int from) {
        return elementAt(indexOf(o, from), 1);
    }

    public E getPreviousOf(Object o) {
        return elementAt(indexOf(o), -1);
    }

    /** The element before the last occurrence of o at or before from. */
    public E getPreviousOf(Object o, int from) {
        return elementAt(lastIndexOf(o, from), -1);
    }

    private E elementAt(int index, int offset) {
        if (index < 0) {
            return null;
        }
        int target = index + offset;
        return target >= 0 && target < size() ? get(target) : null;
    }
}
