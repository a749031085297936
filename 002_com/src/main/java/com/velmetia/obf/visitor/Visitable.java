package com.velmetia.obf.visitor;

/**
 * Marker for the context objects a {@link Visitor} carries through a visit.
 */
public interface Visitable {
}
