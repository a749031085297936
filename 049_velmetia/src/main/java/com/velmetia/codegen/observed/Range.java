package com.velmetia.codegen.observed;

/**
 * A range of text offsets, start inclusive and end exclusive. Ranges are moved when text is
 * inserted or removed before them.
 */
public class Range {

  private int start;
  private int end;

  public Range(int start, int end) {
    this.start = start;
    this.end = end;
  }

  public int getStart() {
    return start;
  }

  public void setStart(int start) {
    this.start = start;
  }

  public int getEnd() {
    return end;
  }

  public void setEnd(int end) {
    this.end = end;
  }

  /**
   * Moves start and end by the same offset.
   */
  public void move(int offset) {
    move(offset, offset);
  }

  /**
   * Moves start and end by their own offsets.
   */
  public void move(int startOffset, int endOffset) {
    start += startOffset;
    end += endOffset;
  }

  public Range copy() {
    return new Range(start, end);
  }

  @Override
  public String toString() {
    return "[" + start + ", " + end + ")";
  }
}
