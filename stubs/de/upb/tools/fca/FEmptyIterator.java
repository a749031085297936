// Stand-in for de.upb.tools.fca.FEmptyIterator (unserved library): the shared empty iterator.
package de.upb.tools.fca;

import java.util.Collections;
import java.util.Iterator;

public final class FEmptyIterator {

    private FEmptyIterator() {
    }

    public static <E> Iterator<E> get() {
        return Collections.emptyIterator();
    }
}
