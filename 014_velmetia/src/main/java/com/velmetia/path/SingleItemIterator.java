/*
 * Yields one value, possibly null, exactly once; evaluate and UnionPath use it to treat a lone
 * root object as a one-element input.
 */
package com.velmetia.path;

import java.util.Iterator;

class SingleItemIterator<E> implements Iterator<E> {
  @SuppressWarnings({"ConstantConditions"})
  public SingleItemIterator(E value) {
    this.value = value;
  }

  private final E value;
  private boolean consumed = false;

  public E next() {
    E result = value;
    consumed = true;
    return result;
  }

  public boolean hasNext() {
    return !consumed;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
