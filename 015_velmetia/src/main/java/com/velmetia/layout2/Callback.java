package com.velmetia.layout2;

/**
 * Handed to the phases of the layered layout so that they can report the nodes and edges they
 * create or change.
 */
public interface Callback {
}
