package com.velmetia.grammar.component;

/**
 * Marker for components that match a single token of bounded shape.
 */
public interface Bounded extends Component {
}
