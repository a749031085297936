// Stand-in for de.upb.tools.fca.FHashSet (unserved library): a plain hash set.
package de.upb.tools.fca;

import java.util.Collection;
import java.util.HashSet;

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
}
