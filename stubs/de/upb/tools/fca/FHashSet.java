// Stand-in for de.upb.tools.fca.FHashSet (unserved library): a hash set; like the library's, its
// iterators let the set change while they walk it (the tree nodes' clear methods remove each
// element they walk): an iterator walks the elements as they stood when it was made.
package de.upb.tools.fca;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class FHashSet<E> extends HashSet<E> {

    private static final long serialVersionUID = 1L;

    public FHashSet() {
        super();
    }

    public FHashSet(int initialCapacity) {
        super(initialCapacity);
    }

    public FHashSet(Collection<? extends E> c) {
        super(c);
    }

    @Override
    public Iterator<E> iterator() {
        Iterator<E> walk = new ArrayList<E>(this).iterator();
        return new Iterator<E>() {
            private E last;
            public boolean hasNext() { return walk.hasNext(); }
            public E next() { return last = walk.next(); }
            public void remove() { FHashSet.this.remove(last); }
        };
    }
}
