package com.velmetia.obf.binding;

/**
 * Marks types that may be stored in a license's bindings list.
 */
public interface Binding {
    // marker interface, no methods
}
