/*
 * A stateless enumeration that never yields an element. emptyEnumeration() returns one shared
 * instance cast to any element type, which holds because no element ever comes out.
 */
package com.velmetia.util.enumeration;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An {@code Enumeration} that contains no elements.
 */
public class EmptyEnumeration<T> implements Enumeration<T> {

  private static final Enumeration<Object> EMPTY_ENUMERATION = new EmptyEnumeration<Object>();

  @SuppressWarnings("unchecked")
  public static final <T> Enumeration<T> emptyEnumeration() {
    return (Enumeration<T>) EMPTY_ENUMERATION;
  }

  @Override
  public boolean hasMoreElements() {
    return false;
  }

  @Override
  public T nextElement() throws NoSuchElementException {
    // Always throws, since hasMoreElements never reports an element.
    throw new NoSuchElementException();
  }

}
