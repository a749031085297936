// Stand-in for de.upb.tools.fca.FEmptyListIterator (unserved library): the shared empty list iterator.
package de.upb.tools.fca;

import java.util.Collections;
import java.util.ListIterator;

public final class FEmptyListIterator {

    private FEmptyListIterator() {
    }

    public static <E> ListIterator<E> get() {
        return Collections.emptyListIterator();
    }
}
