/*
 * Orders result nodes through a chain of tie-breakers on their rules and nodes. The checks run in
 * this order: relevance under ElementOrder, rule depth, class-handler priority, a cached per-node
 * weight, the dirty flag, and finally rule priority. Weights and costs are computed lazily and
 * written back onto the nodes, so comparing changes node state and later comparisons reuse the
 * stored values.
 */
package com.velmetia.obf.backtrack;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.order.ElementOrder;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;

public class NodePriorityComparator implements Comparator {
	private final Map<ResultNode, Set<ResultNode>> dependents;
	private final Map<ClassHandler, Integer> priorities;

	public NodePriorityComparator(Map<ResultNode, Set<ResultNode>> dependents, Map<ClassHandler, Integer> c_priorities) {
		this.dependents = dependents;
		this.priorities = c_priorities;
	}

	/**
	 * Each step returns as soon as the two nodes differ. Relevant rules sort after irrelevant
	 * ones, and deeper rules sort first: depths 5 and 3 give 3 - 5 = -2, so n1 comes first.
	 */
	public int compareNodes(final ResultNode n1, final ResultNode n2) {
		Template r1 = n1.getMapping().getRule();
		Template r2 = n2.getMapping().getRule();
		boolean e1 = ElementOrder.isRelevant(r1);
		boolean e2 = ElementOrder.isRelevant(r2);

		if (!e1 || !e2) {
			if (e1) {
				return 1;
			} else if (e2) {
				return -1;
			}
		}

		int maxD1 = r1.getDepth();
		int maxD2 = r2.getDepth();
		int val = maxD2 - maxD1;
		if (val != 0) {
			return val;
		}

		int p1 = priorityOf(r1);
		int p2 = priorityOf(r2);

		// Missing handlers map to 0, so -1 appears only when the map stores it. Between two other
		// priorities, the higher one sorts first.
		if (p1 == -1) {
			if (p2 != -1) {
				return p2;
			}
		} else {
			if (p2 == -1) {
				return -p1;
			}

			val = p2 - p1;
			if (val != 0) {
				return val;
			}
		}

		// The weight difference is scaled by 100 and truncated, so differences below 0.01 count as
		// ties. Example: weights 3.456 and 3.45 differ by 0.006, which becomes 0. Otherwise the
		// higher weight sorts later.
		val = (int) ((weight(n1) - weight(n2)) * 100);
		if (val != 0) {
			return val;
		}

		// A dirty rule sorts after a clean one.
		if (!r1.isDirty() || !r2.isDirty()) {
			if (r1.isDirty()) {
				return 1;
			} else if (r2.isDirty()) {
				return -1;
			}
		}

		val = r1.getPriority() - r2.getPriority();
		return val != 0 ? val : 0;
	}

	private int priorityOf(Template rule) {
		Integer priority = priorities.get(rule.getClassHandler());

		if (priority == null) {
			return 0;
		}

		return (int) priority;
	}

	protected float weight(ResultNode node) {
		float w = node.getConfidence();

		if (Float.isNaN(w)) {
			int costVal = cumulativeCost(node);

			if (costVal == 0) {
				w = -1f;
			} else {
				w = (node.getEndLine() + node.getStartLine() * 1.1f) - costVal;
			}

			node.setConfidence(w);
		}

		return w;
	}

	/**
	 * An order of -1 marks a cost that has not been computed. It becomes the node's length delta
	 * plus those of its dependents and is then cached on the node.
	 */
	private int cumulativeCost(ResultNode node) {
		int cost = node.getOrder();

		if (cost == -1) {
			cost = node.getLengthDelta();
			Set<ResultNode> d = dependents.get(node);

			for (ResultNode child : d) {
				cost += child.getLengthDelta();
			}

			node.setOrder(cost);
		}

		return cost;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareNodes((ResultNode) o1, (ResultNode) o2);
	}
}
