package com.velmetia.layout2;

/**
 * Sorts the nodes of the hierarchic layouter's layers by kind (its layer sorter); none is set
 * unless a caller gives one.
 */
public interface KindProvider {
}
