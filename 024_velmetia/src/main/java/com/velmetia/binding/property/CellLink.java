package com.velmetia.binding.property;

import com.velmetia.obf.binding.Binder;

import com.velmetia.binding.api.PropertyCell;
import com.velmetia.binding.api.Relation;

/**
 * Change handler that forwards each change to the cell of the target object
 */
public abstract class CellLink<Target, Value> implements Binder<Target, Value> {

    /**
     * Looked up again on every call. Each operation maps to one cell method: attach to
     * assignValue, detach to removeAndNotify, beforeAttach to requestChange, beforeDetach to requestRemoval.
     */
    protected abstract PropertyCell<Target, ?, Value> cellOf(Target object, String prop);

    /**
     * Only the PropertyCell type is checked at runtime; the type arguments are not.
     */
    protected static <S, T> PropertyCell<S, ?, T> asCell(Relation<S, ?, T> binding) {
        return (PropertyCell<S, ?, T>) binding;
    }

    @Override
    public void attach(Target target, Value value, String prop)
            throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException {
        cellOf(target, prop).assignValue(value);
    }

    @Override
    public void detach(Target target, Value value, String prop)
            throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException {
        cellOf(target, prop).removeAndNotify(value);
    }

    @Override
    public void beforeAttach(Target target, Value value, String prop)
            throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException {
        cellOf(target, prop).requestChange(value);
    }

    @Override
    public void beforeDetach(Target target, Value value, String prop)
            throws UnsupportedOperationException, IllegalArgumentException, NullPointerException, ClassCastException {
        cellOf(target, prop).requestRemoval(value);
    }

}
