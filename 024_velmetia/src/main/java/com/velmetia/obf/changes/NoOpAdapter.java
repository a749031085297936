package com.velmetia.obf.changes;

/**
 * A shared instance of {@link AbstractAdapter}.
 *
 * <p><code>NoOpAdapter</code> is a singleton adapter that adds nothing to {@link AbstractAdapter}.</p>
 */
public class NoOpAdapter<T> extends AbstractAdapter<T> {

    /**
     * The raw type lets one instance serve every T.
     */
    public static final NoOpAdapter INSTANCE = new NoOpAdapter();

    /**
     * Unchecked conversion from the raw INSTANCE; the same object is returned for every T.
     */
    public static <T> NoOpAdapter<T> getInstance() {
        return INSTANCE;
    }

}
