package com.velmetia.obf.geom;

import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.EdgeList2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Finds the pairs of candidates whose boxes overlap, sweeping over the boxes in the order of their
 * left sides.
 */
public class IntersectionFinder {
	/** Gets each overlapping pair once. */
	public interface PairHandler {
		void checkPair(Object source, Object target);
	}

	public static void findOverlaps(EdgeList2 candidates, PairHandler handler) {
		List<Candidate> list = new ArrayList<>();
		for (Object o : candidates) {
			list.add((Candidate) o);
		}
		list.sort(Comparator.comparingDouble(c -> c.getBox().getX()));
		for (int i = 0; i < list.size(); i++) {
			Rectangle2 a = list.get(i).getBox();
			for (int j = i + 1; j < list.size(); j++) {
				Rectangle2 b = list.get(j).getBox();
				if (b.getX() > a.getX() + a.getWidth()) {
					break;
				}
				if (Rectangle2.intersects(a, b)) {
					handler.checkPair(list.get(i), list.get(j));
				}
			}
		}
	}
}
