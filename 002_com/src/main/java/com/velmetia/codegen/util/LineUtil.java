package com.velmetia.codegen.util;

/**
 * Line structure of a text: the offsets at which its lines start.
 */
public final class LineUtil {

	private LineUtil() {
	}

	/**
	 * Offsets of the line starts of a text, in ascending order. The first line starts at 0.
	 */
	public static final class LineSeparator {

		private final int[] offsets;

		LineSeparator(int[] offsets) {
			this.offsets = offsets;
		}

		/**
		 * Returns the zero-based line holding the given offset.
		 */
		public int getLine(int offset) {
			int low = 0;
			int high = offsets.length - 1;
			while (low < high) {
				int mid = (low + high + 1) >>> 1;
				if (offsets[mid] <= offset) {
					low = mid;
				} else {
					high = mid - 1;
				}
			}
			return low;
		}
	}

	/**
	 * Line information of a named text.
	 */
	public static final class LineMap {

		private final String name;

		private final LineSeparator lineOffsets;

		LineMap(String name, LineSeparator lineOffsets) {
			this.name = name;
			this.lineOffsets = lineOffsets;
		}

		public String getName() {
			return name;
		}

		public LineSeparator getLineOffsets() {
			return lineOffsets;
		}

		public int getLineCount() {
			return lineOffsets.offsets.length;
		}
	}

	/**
	 * A line ends at LF, at CR, or at CR LF, which counts as one break.
	 */
	public static LineMap createLineMap(char[] chars, String name) {
		int[] starts = new int[16];
		int count = 1;
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c == '\r' && i + 1 < chars.length && chars[i + 1] == '\n') {
				i++;
			} else if (c != '\r' && c != '\n') {
				continue;
			}
			if (count == starts.length) {
				int[] larger = new int[count * 2];
				System.arraycopy(starts, 0, larger, 0, count);
				starts = larger;
			}
			starts[count++] = i + 1;
		}
		int[] offsets = new int[count];
		System.arraycopy(starts, 0, offsets, 0, count);
		return new LineMap(name, new LineSeparator(offsets));
	}
}
