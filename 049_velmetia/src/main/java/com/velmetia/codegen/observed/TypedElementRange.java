/*
 * Element range that also carries a key and a layout descriptor typed by T; copies share the same
 * element, key and descriptor objects.
 */
package com.velmetia.codegen.observed;

import com.velmetia.obf.layout.LayoutNode;

public class TypedElementRange<T> extends ElementRange {

  private final Object key;
  private final LayoutNode<T> descriptor;

  public TypedElementRange(int start, int length, Object element, Object key,
      LayoutNode<T> d) {
    super(start, length, element);
    this.descriptor = d;
    this.key = key;
  }

  public TypedElementRange<T> copyTyped() {
    return new TypedElementRange<>(getStart(), getEnd(),
        this.getElement(), key, descriptor);
  }

  public LayoutNode<T> getDescriptor() {
    return this.descriptor;
  }

  public Object getKey() {
    return this.key;
  }

  /**
   * Overriding this makes copy() on the base type return a TypedElementRange, so the key and
   * descriptor are kept.
   */
  @Override
  public ElementRange copyElementRange() {
    return copyTyped();
  }
}
