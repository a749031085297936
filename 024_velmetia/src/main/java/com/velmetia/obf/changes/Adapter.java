package com.velmetia.obf.changes;

import com.velmetia.vetoable.VetoableTargetListener;

/**
 * Fires property changes and vetoable changes on behalf of objects of type T, whatever way those
 * objects keep their listeners.
 */
public interface Adapter<T> extends PropertyChangeFirer<T>, VetoableTargetListener<T> {
}
