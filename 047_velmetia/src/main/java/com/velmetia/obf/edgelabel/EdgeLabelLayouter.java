package com.velmetia.obf.edgelabel;

/**
 * The kind of a node splitter that replaces large nodes by faces; it asks its implementers for
 * no members.
 */
public interface EdgeLabelLayouter {
}
