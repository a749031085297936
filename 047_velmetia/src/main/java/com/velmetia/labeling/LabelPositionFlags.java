package com.velmetia.labeling;

/**
 * Provides flags and masks that describe a label position.
 */
public interface LabelPositionFlags {
  /** No position. */
  public static final byte NONE = 0;
  /** Flag of the lower group. */
  public static final byte BELOW = 1 << 0;
  /** Flag of the lower group. */
  public static final byte ABOVE = 1 << 1;
  /** Flag of the lower group. */
  public static final byte RIGHT = 1 << 2;

  /** The mask consisting of the lower group bits. */
  public static final byte LOW_MASK = BELOW | ABOVE | RIGHT;

  /** Flag of the upper group. */
  public static final byte MIDDLE = 1 << 3;
  /** Flag of the upper group. */
  public static final byte HEAD = 1 << 4;
  /** Flag of the upper group. */
  public static final byte TAIL = 1 << 5;

  /** The mask consisting of the upper group bits. */
  public static final byte HIGH_MASK = MIDDLE | HEAD | TAIL;
}
