/*
 * Turns a source value into a target value for an ElementMapper.
 */
package com.velmetia.mapping;

public interface ValueConverter {
  Object convert(ElementMapper mapper, Object sourceValue, Object targetValue);
}
