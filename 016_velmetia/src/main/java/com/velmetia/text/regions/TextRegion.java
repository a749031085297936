/*
 * Holds one replacement: a half-open span [start, end) of input positions, the string that
 * replaces it, and the output offset RegionReplacer writes after applying it. A span whose start
 * equals its end is a pure insertion. RegionReplacer sorts regions by the ordering defined here.
 */
package com.velmetia.text.regions;

public class TextRegion implements Comparable {
	private final int start;
	private final int end;
	private final String replacement;
	/**
	 * Set only through the package-private setter, or preset by the four-argument constructor.
	 */
	private int outputOffset = 0;

	public TextRegion(int start, int end, String replacement) {
		this.start = start;
		this.end = end;
		this.replacement = replacement;
	}

	public TextRegion(int start, int end, String replacement, int outputOffset) {
		this.start = start;
		this.end = end;
		this.replacement = replacement;
		this.outputOffset = outputOffset;
	}

	public int getEnd() {
		return this.end;
	}

	public String getReplacement() {
		return this.replacement;
	}

	public int getStart() {
		return this.start;
	}

	/**
	 * Orders by end when the starts match and by start when the ends match; otherwise the earlier
	 * start comes first. For example, [2,5) sorts before [4,6), while [3,4) against [2,6) compares
	 * as equal.
	 */
	public int compareRegion(TextRegion r) {
		if (this.start == r.start) {
			return this.end - r.end;
		} else if (this.end == r.end) {
			return this.start - r.start;
		} else {
			if (this.start < r.start) {
				return -1;
			} else if (this.end > r.end) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	@Override
	public String toString() {
		// Prints the inclusive last index, so [3,6) shows as [3..5]. An empty span prints as an
		// insertion point "@3".
		if (end > start)
			return "[" + start + ".." + Integer.toString(end - 1) + "] <- "
					+ replacement;
		else
			return "@" + start + " <- " + replacement;
	}

	public int getOutputOffset() {
		return outputOffset;
	}

	void setOutputOffset(int outputOffset) {
		this.outputOffset = outputOffset;
	}

	@Override
	public int compareTo(Object r) {
		return this.compareRegion((TextRegion) r);
	}

}
