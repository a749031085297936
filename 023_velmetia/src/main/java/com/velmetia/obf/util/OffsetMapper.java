package com.velmetia.obf.util;

import com.velmetia.text.regions.TextRegion;

/**
 * Maps an offset through the edits of one rewrite step. The edits are sorted by start, and each
 * carries the net length change of the output up to and including it.
 */
public final class OffsetMapper {

	private OffsetMapper() {
	}

	/**
	 * The shift of the last edit that starts at or before the offset, or 0 before the first one.
	 * For example, with an insertion of 2 at 10 and one of 4 at 20, offsets 10 to 19 move by 2
	 * and offset 20 by 6.
	 */
	public static int getOffsetShift(int offset, TextRegion[] items) {
		int low = 0;
		int high = items.length - 1;
		int found = -1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			if (items[mid].getStart() <= offset) {
				found = mid;
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}
		return found < 0 ? 0 : items[found].getOutputOffset();
	}
}
