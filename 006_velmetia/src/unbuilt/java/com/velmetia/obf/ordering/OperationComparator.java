/*
 * Orders connections and decides whether this ordering applies to the connection on top of the
 * inherited stack. compare puts links (source and target both set) first, then groups that are not
 * operations before operation groups, then non-legacy before legacy groups, with legacy groups by
 * ascending legacy order, then higher position first, and among operation groups higher priority
 * first.
 */
package com.velmetia.obf.ordering;

import com.velmetia.obf.sorting.AbstractOrdering;
import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.obf.edge.Connection;

public class OperationComparator extends AbstractOrdering {

	/**
	 * Group name counted as an operation, besides any legacy group.
	 */
	private static final String OPERATION_NAME =
			"java/standard/classDiag/operation/Operation/operation(StyledElement,Classifier,MemberFragmentTuple)";

	@Override
	public boolean accepts() {
		// An empty stack always accepts; otherwise only a top that is not a link and whose group
		// is an operation.
		if (stack.isEmpty()) return true;
		Connection top = stack.peek();
		boolean isLink = top.getSource() != null && top.getTarget() != null;
		if (isLink) return false;
		return matchesOperation(top.getGroup());
	}

	@Override
	public int compare(Connection a, Connection b) {
		ConnectionGroup groupA = a.getGroup();
		ConnectionGroup groupB = b.getGroup();
		boolean linkA = a.getSource() != null && a.getTarget() != null;
		boolean linkB = b.getSource() != null && b.getTarget() != null;
		if (linkA != linkB) {
			return linkA ? -1 : 1;
		}
		boolean operA = matchesOperation(groupA);
		boolean operB = matchesOperation(groupB);
		if (operA != operB) {
			return operA ? 1 : -1;
		}
		boolean legacyA = groupA.isLegacy();
		boolean legacyB = groupB.isLegacy();
		if (legacyA != legacyB) {
			return legacyA ? 1 : -1;
		}
		if (legacyA && legacyB) {
			int diff = groupA.getLegacyOrder() - groupB.getLegacyOrder();
			if (diff != 0) return diff;
		}
		// Reversed subtraction: positions 5 and 2 give -3, so the higher position sorts first.
		int posDiff = b.getPosition() - a.getPosition();
		if (posDiff != 0) return posDiff;
		if (operA && operB) {
			int prioDiff = groupB.getPriority() - groupA.getPriority();
			if (prioDiff != 0) return prioDiff;
			if (legacyA != legacyB) return legacyA ? 1 : -1;
		}
		return 0;
	}

	public static boolean matchesOperation(ConnectionGroup group) {
		return group.isLegacy() || OPERATION_NAME.equals(group.getName());
	}
}
