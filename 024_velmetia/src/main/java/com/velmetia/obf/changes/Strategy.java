package com.velmetia.obf.changes;

/**
 * A way of firing changes on the objects of a class, as used by {@link AdapterFactory}.
 */
public interface Strategy {

    /**
     * Which kinds of change a strategy can fire for a class.
     */
    enum Kind {
        NOT, PROPERTY_CHANGE, VETOABLE_CHANGE, FULL
    }

    /**
     * Returns the adapter for the class, or null when this strategy cannot fire its changes.
     */
    <T> Adapter<? super T> adapterFor(Class<T> clazz);

    Kind kindOf(Class<?> clazz);
}
