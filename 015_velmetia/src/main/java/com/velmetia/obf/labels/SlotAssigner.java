package com.velmetia.obf.labels;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.NodeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Orders slots (lanes) that nodes are mapped to so that the edges between slots stay short: the
 * slots that are not fixed change places among themselves by the barycenter of the slots their
 * nodes' edges lead to; fixed slots keep their orders.
 */
public class SlotAssigner {

	/**
	 * Runs at most the given number of rounds; an edge into a fixed slot counts fixedWeight times.
	 */
	public static void assignRanks(Graph graph, NodeMap slotOf, int rounds, int fixedWeight) {
		Set seen = new HashSet();
		List free = new ArrayList();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			collect(slotOf.get(ec.edge().source()), seen, free);
			collect(slotOf.get(ec.edge().target()), seen, free);
		}
		for (int r = 0; r < rounds && free.size() > 1; r++) {
			Map weight = new HashMap();
			Map sum = new HashMap();
			for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
				Edge e = ec.edge();
				Slot s = (Slot) slotOf.get(e.source());
				Slot t = (Slot) slotOf.get(e.target());
				if (s != null && t != null && s != t) {
					pull(s, t, fixedWeight, weight, sum);
					pull(t, s, fixedWeight, weight, sum);
				}
			}
			List orders = new ArrayList();
			final Map bary = new HashMap();
			for (int i = 0; i < free.size(); i++) {
				Slot s = (Slot) free.get(i);
				orders.add(Integer.valueOf(s.getOrder()));
				Double w = (Double) weight.get(s);
				bary.put(s, w == null ? (double) s.getOrder() : ((Double) sum.get(s)).doubleValue() / w.doubleValue());
			}
			Collections.sort(orders);
			List sorted = new ArrayList(free);
			Collections.sort(sorted, new Comparator() {
				public int compare(Object a, Object b) {
					return Double.compare(((Double) bary.get(a)).doubleValue(), ((Double) bary.get(b)).doubleValue());
				}
			});
			boolean changed = false;
			for (int i = 0; i < sorted.size(); i++) {
				Slot s = (Slot) sorted.get(i);
				int order = ((Integer) orders.get(i)).intValue();
				changed |= s.getOrder() != order;
				s.setOrder(order);
			}
			if (!changed) {
				break;
			}
		}
	}

	private static void collect(Object slot, Set seen, List free) {
		if (slot != null && seen.add(slot) && !((Slot) slot).fixed) {
			free.add(slot);
		}
	}

	private static void pull(Slot s, Slot t, int fixedWeight, Map weight, Map sum) {
		double w = t.fixed ? fixedWeight : 1;
		Double old = (Double) weight.get(s);
		weight.put(s, Double.valueOf((old == null ? 0 : old.doubleValue()) + w));
		Double oldSum = (Double) sum.get(s);
		sum.put(s, Double.valueOf((oldSum == null ? 0 : oldSum.doubleValue()) + w * t.getOrder()));
	}

	/**
	 * The order of a slot and whether it is fixed.
	 */
	public static class Slot {
		private int order;
		private final boolean fixed;

		public Slot(int order, boolean fixed) {
			this.order = order;
			this.fixed = fixed;
		}

		public int getOrder() {
			return order;
		}

		public void setOrder(int order) {
			this.order = order;
		}
	}
}
