package com.velmetia.labels;

import com.velmetia.obf.geometry.LabelBox;

import java.util.Iterator;
import java.util.Collection;

/**
 * Helpers of the edge label models.
 */
public class LabelUtil {

	private LabelUtil() {
	}

	/**
	 * Returns the candidate ({@link BondLine}) whose box lies nearest to the given label box,
	 * measured between the box centers; the first of equally near ones. Null for no candidates.
	 */
	public static BondLine selectBest(Collection candidates, LabelBox box) {
		BondLine best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Iterator it = candidates.iterator(); it.hasNext();) {
			BondLine candidate = (BondLine) it.next();
			double distance = candidate.getBounds().getCenter().distanceTo(box.getCenter());
			if (distance < bestDistance) {
				bestDistance = distance;
				best = candidate;
			}
		}
		return best;
	}
}
