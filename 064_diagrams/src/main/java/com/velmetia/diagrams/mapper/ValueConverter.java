/*
 * Turns a source value into the value to store, given the mapper and target value.
 */
package com.velmetia.diagrams.mapper;

public interface ValueConverter {

    Object convert(DiagramMapper mapper,Object sourceValue,Object targetValue);

}
