/*
 * Change handler that rejects every change: attach, detach, beforeAttach and beforeDetach each
 * throw UnsupportedOperationException, so the before-hooks also refuse rather than letting a
 * change go ahead.
 */
package com.velmetia.binding.property;

import com.velmetia.obf.binding.NoOpBinder;

public class ReadOnlyProperty<Target, Source> extends NoOpBinder<Target, Source> {

    /**
     * Raw-typed so one shared object can be returned for any pair of type arguments.
     */
    private static ReadOnlyProperty instance;

    /**
     * Creates the instance on the first call and returns it afterwards; the class holds no fields,
     * so every instance behaves the same.
     */
    public static <Source, Target> ReadOnlyProperty<Source, Target> getInstance() {
        return instance != null? instance : (instance = new ReadOnlyProperty<>());
    }

    @Override
    public void attach(Target target, Source value, String prop)
            throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void detach(Target target, Source value, String prop)
            throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void beforeAttach(Target target, Source value, String prop)
            throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void beforeDetach(Target target, Source value, String prop)
            throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException {
        throw new UnsupportedOperationException();
    }

}
