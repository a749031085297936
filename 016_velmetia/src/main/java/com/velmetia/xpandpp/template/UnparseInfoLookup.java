package com.velmetia.xpandpp.template;

import com.velmetia.text.regions.TextRegion;

/**
 * Offset lookup class to determine the corresponding Xpand++ offset in the
 * decorated output.
 * 
 */
public class UnparseInfoLookup {

	/**
	 * Determines the corresponding offset in the output of the given offset.
	 * 
	 * @param offset offset in the text without decoration
	 * @param infos sorted array of unparse infos
	 * @return offset in formatted text for the given offset, or <code>0</code> if
	 *         the offset cannot be found
	 */
	public static int findUnparseInfo(int offset, TextRegion[] infos) {
		// An empty array has no region to match, so it yields the documented fallback of 0.
		if (infos.length == 0) {
			return 0;
		}

		int left = 0;
		int right = infos.length - 1;
		// The loop keeps left < right, so mid + 1 never goes past right and infos[mid + 1] is
		// always in range.
		while (left < right) {
			// determine middle offset
			int mid = left + (right - left) / 2;

			// check the areas
			boolean inRightArea = infos[mid + 1].getStart() > offset;
			boolean inLeftArea = infos[mid].getStart() <= offset;
			// Offset lies between the starts of mid and mid + 1. If it equals the start of mid +
			// 1, the search moves past mid.
			if (inLeftArea && inRightArea) {
				// middle offset is the relevant offset to that position
				return infos[mid].getOutputOffset();
			} else if (inRightArea) {
				// Same value as mid; the answer lies at or before mid. With starts 0, 10, 20 and
				// offset 5, right moves from 2 to 1.
				right = left + (right - left) / 2;
			} else if (inLeftArea) {
				left += (right - left) / 2;
				// Same as left = mid + 1, because the answer lies past mid. Without the increment,
				// left could stay put and the loop would never end.
				left++;
			} else {
				// this is not good!
				throw new IllegalStateException("Unparse Infos are not sorted.");
			}
		}
		// One candidate remains. An offset before the first start maps to 0, and any other offset
		// maps to that region's output start.
		if (infos[left].getStart() > offset) {
			return 0;
		} else {
			return infos[left].getOutputOffset();
		}
	}
}
