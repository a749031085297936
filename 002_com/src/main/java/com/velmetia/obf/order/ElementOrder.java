/*
 * Orders parse nodes for a queue and decides when the queue's work is over. compare puts nodes
 * with both a predecessor and a parent ahead, pushes nodes whose rule is dirty or is the named
 * operation template back, then ranks by rule priority, node position and rule depth. isDone looks
 * only at the head returned by peek.
 */
package com.velmetia.obf.order;

import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.queue.ParseQueue;

public class ElementOrder extends ParseQueue {

	private static final String TARGET_NAME = "java/standard/classDiag/operation/Operation/operation(StyledElement,Classifier,MemberFragmentTuple)";

	// An empty queue is done; a head node with predecessor and parent is not.
	@Override
	public boolean isDone() {
		if (queue.isEmpty()) {
			return true;
		}
		ParseNode node = queue.peek();
		boolean hasContext = ((node.getPredecessorNode() != null) && (node.getParentNode() != null));
		// A head without context ends the work only if its rule is relevant.
		if (hasContext) {
			return false;
		}
		return isRelevant(node.getRule());
	}

	// Nodes with context first, relevant rules last, then by priority, position and depth.
	@Override
	public int compare(ParseNode left, ParseNode right) {
		// A negative result places left before right.
		Template leftRule = left.getRule();
		Template rightRule = right.getRule();
		
		boolean leftHasContext = ((left.getPredecessorNode() != null) && (left.getParentNode() != null));
		boolean rightHasContext = ((right.getPredecessorNode() != null) && (right.getParentNode() != null));
		if (leftHasContext != rightHasContext) {
			return (leftHasContext ? -1 : 1);
		}
		boolean leftRelevant = isRelevant(leftRule);
		boolean rightRelevant = isRelevant(rightRule);
		if (leftRelevant != rightRelevant) {
			return (leftRelevant ? 1 : -1);
		}
		boolean leftDirty = leftRule.isDirty();
		boolean rightDirty = rightRule.isDirty();
		// Dirty rules go after clean ones.
		if (leftDirty != rightDirty) {
			return (leftDirty ? 1 : -1);
		}
		if (leftDirty && rightDirty) {
			// Only when both rules are dirty, lower priority comes first: priorities 2 and 5 give
			// -3, so left precedes.
			int priority = (leftRule.getPriority() - rightRule.getPriority());
			if (priority != 0) {
				return priority;
			}
		}
		// Higher position comes first: left at 7 and right at 3 give -4, placing left ahead.
		int position = (right.getPosition() - left.getPosition());
		if (position != 0) {
			return position;
		}
		if (leftRelevant && rightRelevant) {
			// Among relevant nodes at equal position, the deeper rule comes first.
			int depth = (rightRule.getDepth() - leftRule.getDepth());
			if (depth != 0) {
				return depth;
			}
			if (leftDirty != rightDirty) {
				return (leftDirty ? 1 : -1);
			}
		}
		return 0;
	}

	// A rule is relevant when it is dirty or is the operation template.
	public static boolean isRelevant(Template node) {
		// node must be non-null; the name check matches one template by its exact full name.
		return (node.isDirty() || TARGET_NAME.equals(node.getName()));
	}

}
