/*
 * Ties a character range to the model object that was generated there, as stored per file and
 * looked up by offset in ChangeIndex.
 */
package com.velmetia.codegen.observed;

/**
 * An element range combines a normal range with an element.
 *
 */
public class ElementRange extends Range {

  private final Object element;

  public ElementRange(int start, int length, Object element) {
    super(start, length);
    this.element = element;
  }

  public Object getElement() {
    return element;
  }

  public ElementRange copyElementRange() {
    return new ElementRange(getStart(), getEnd(), this.element);
  }

  @Override
  public String toString() {
    return super.toString() + " -> " + this.element;
  }

  /**
   * Delegating here lets a subclass that overrides copyElementRange, such as TypedElementRange, be
   * copied as its own type.
   */
  @Override
  public Range copy() {
    return copyElementRange();
  }
}
