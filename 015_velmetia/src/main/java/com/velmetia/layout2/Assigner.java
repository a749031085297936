package com.velmetia.layout2;

/**
 * Assigns the ports of the hierarchic layouter's nodes (its spacing policy); none is set unless a
 * caller gives one.
 */
public interface Assigner {
}
