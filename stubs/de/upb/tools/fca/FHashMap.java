// Stand-in for de.upb.tools.fca.FHashMap (unserved library): a plain hash map.
package de.upb.tools.fca;

import java.util.HashMap;
import java.util.Map;

public class FHashMap<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public FHashMap() {
        super();
    }

    public FHashMap(int initialCapacity) {
        super(initialCapacity);
    }

    public FHashMap(Map<? extends K, ? extends V> m) {
        super(m);
    }
}
