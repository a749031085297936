package com.velmetia.obf.splitter;

/**
 * The kind of a node splitter that places split nodes on rings; it asks its implementers for no
 * members.
 */
public interface LabelLayouter {
}
