package com.velmetia.layout2;

/**
 * Sorts the nodes of the hierarchic layouter's layers by kind (its layer sorter); the layouter
 * sets none.
 */
public interface KindProvider {
}
