// Stand-in for de.upb.tools.fca.FLinkedList (unserved library): a linked list with the
// position queries (from an index, neighbours, order of two elements) its callers use.
package de.upb.tools.fca;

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
