package com.velmetia.binding.property;

public class ReadOnlyProperty<Target, Source> extends ReadOnlyLink<Target, Source> {

    private static ReadOnlyProperty instance;

    public static <Source, Target> ReadOnlyProperty<Source, Target> getInstance() {
        // One shared instance, created on first use and used for whatever type arguments the
        // caller asks for.
        return instance != null? instance : (instance = new ReadOnlyProperty<>());
    }

    @Override
    public void assign(Target target, Source value, String prop)
            throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException {
        // Every mutation throws UnsupportedOperationException, whatever the target, value or
        // property name.
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(Target target, Source value, String prop)
            throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void change(Target target, Source value, String prop)
            throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear(Target target, Source value, String prop)
            throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException {
        throw new UnsupportedOperationException();
    }

}
