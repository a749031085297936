package com.velmetia.grammar.component;

/**
 * Marker for components whose state, once it failed, fails on every further char, so a composite
 * may stop stepping them.
 */
public interface Exhaustible {
}
