/*
 * Generic accessor that hands back the wrapped value of type T.
 */
package com.velmetia.metadata;

public interface Reference<T> {
    T getValue();
}
