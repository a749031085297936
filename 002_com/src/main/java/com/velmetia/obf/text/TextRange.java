package com.velmetia.obf.text;

/**
 * A range of a text, from a start offset up to an end offset (exclusive). The end can be moved
 * while a text is being built, to join neighbouring ranges.
 */
public class TextRange {

	private final int start;

	private int end;

	public TextRange(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	@Override
	public String toString() {
		return "[" + start + ", " + end + ")";
	}
}
