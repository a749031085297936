/*
 * Finds a path of result nodes linking a selection within a result group. findMatchGroups marks
 * the selected nodes, or the whole group when the selection is not a single group member, and
 * marking spreads to selected zero-length related nodes whose ancestors are all empty.
 * markCandidates then unmarks qualifying operators and operands of the parents map, and a
 * stack-tracking traversal over marked, selected nodes linked through that map records paths from
 * a leaf back to its start node.
 */
package com.velmetia.codegen.frontend.matching;

import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.obf.edge.Connection;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntProcedure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.runtime.IProgressMonitor;

public class MatchMarker {

	/**
	 * Keeps each entered node on the PathVisitor stack while its children are walked, so the stack
	 * holds the current path; the visitor is cast, so only a PathVisitor fits, and onEdge is not
	 * called.
	 */
	static class ParentTraversal extends GraphTraverser {

		@Override
		protected void visitLink(ResultNode parent, ResultNode node, Visitor visitor) {
			if (node == null || parent == node || !visitor.shouldVisit(node)) {
				return;
			}
			PathVisitor pv = (PathVisitor) visitor;
			pv.push(node);
			visitor.indentIn();
			visitChildren(node, visitor);
			visitor.indentOut();
			pv.pop(node);
		}
	}

	static final class PathVisitor extends GraphTraverser.Visitor {

		private final boolean stopAtFirst;

		private final List<List<ResultNode>> results;

		private final Stack<ResultNode> stack;

		private final Map<ResultNode, Set<ResultNode>> parents;

		PathVisitor(Map<ResultNode, Set<ResultNode>> parents, boolean stopAtFirst, IProgressMonitor monitor) {
			super(monitor);
			this.stopAtFirst = stopAtFirst;
			this.parents = parents;
			this.results = new ArrayList<List<ResultNode>>();
			this.stack = new Stack<ResultNode>();
		}

		@Override
		public void onEdge(ResultNode from, ResultNode to) {
			/* empty */
		}

		@Override
		public void onLeaf(ResultNode node) {
			// Reversing the stack puts the current node, the leaf passed here, first and the start
			// node last.
			ArrayList<ResultNode> path = new ArrayList<ResultNode>(stack);
			Collections.reverse(path);
			results.add(path);
		}

		@Override
		public boolean shouldVisit(ResultNode node) {
			if (isCanceled()) {
				return false;
			}
			if (!node.isSelected()) {
				return false;
			}
			// With stopAtFirst, no node is entered once a path is recorded, though nodes already
			// on the stack still finish their loops.
			if (stopAtFirst && results.size() > 0) {
				return false;
			}
			if (!node.isMarked()) {
				return false;
			}
			if (stack.contains(node)) {
				return false;
			}
			// Operators, the keys of parents, are accepted outright; any other node must be an
			// operand of an ancestor on the stack whose mapping has the same connection group,
			// compared by identity.
			if (parents.containsKey(node)) {
				return true;
			}
			ConnectionGroup cg = node.getMapping().getGroup();
			for (ResultNode ancestor : stack) {
				if (ancestor.getMapping().getGroup() != cg) {
					continue;
				}
				Set<ResultNode> ops = parents.get(ancestor);
				if (ops != null) {
					if (ops.contains(node)) {
						return true;
					}
				}
			}
			return false;
		}

		void push(ResultNode node) {
			if (isDebugEnabled()) {
				log("Push: " + node.toString());
			}
			stack.push(node);
		}

		void pop(ResultNode node) {
			ResultNode top = stack.pop();
			if (isDebugEnabled()) {
				log("Pop: " + node.toString());
			}
			if (top != node) {
				throw new IllegalStateException();
			}
		}

	}

	/**
	 * Fed each unmarked operand position by TIntHashSet.forEach; matched turns true at the first
	 * position not strictly inside any selected node's span, and returning false ends the
	 * iteration there. Example: a candidate at position 10 with length 5 covers 11 to 14, so value
	 * 12 continues while 10 or 15 sets matched. reset must run before each new operator.
	 */
	static final class PositionProcedure implements TIntProcedure {

		private final List<ResultNode> candidates;

		private boolean matched;

		PositionProcedure(List<ResultNode> candidates) {
			this.candidates = candidates;
		}

		@Override
		public boolean execute(int value) {
			for (ResultNode candidate : candidates) {
				Connection mapping = candidate.getMapping();
				int pos = mapping.getPosition();
				int end = pos + candidate.getLength();
				if (pos < value && end > value) {
					return true;
				}
			}
			matched = true;
			return false;
		}

		boolean isMatched() {
			return matched;
		}

		void reset() {
			matched = false;
		}

	}

	public List<List<ResultNode>> findMatchGroups(DefaultResultGroup resultGroup, List<ResultNode> selection,
		Map<ResultNode, Set<ResultNode>> parents, IProgressMonitor monitor) {
		for (ResultNode candidate : selection) {
			markNode(candidate);
		}
		// Anything other than exactly one member of the group counts as partial, and then the
		// whole group is marked.
		boolean isPartial = selection.size() != 1 || !resultGroup.containsNode(selection.get(0));
		if (isPartial) {
			for (Iterator<ResultNode> cr = resultGroup.nodeIterator(); cr.hasNext();) {
				markNode(cr.next());
			}
		}
		markCandidates(selection, parents);
		PathVisitor visitor = new PathVisitor(parents, true, monitor);
		new ParentTraversal().traverse(resultGroup, visitor);
		return visitor.results;
	}

	/**
	 * An operator whose unmarked operand positions all lie inside selected spans, or whose operand
	 * positions are all marked, turns its marked operands into non-candidates; any other marked
	 * operator becomes a candidate with its marked operands. Only candidates never listed as
	 * non-candidates lose their mark, so one vote to keep a node wins.
	 */
	private void markCandidates(List<ResultNode> selection, Map<ResultNode, Set<ResultNode>> parents) {
		TIntHashSet smarked = new TIntHashSet();
		TIntHashSet sunmarked = new TIntHashSet();
		Set<ResultNode> nonCandidates = new LinkedHashSet<ResultNode>();
		Set<ResultNode> candidates = new LinkedHashSet<ResultNode>();
		PositionProcedure pp = new PositionProcedure(selection);
		for (Map.Entry<ResultNode, Set<ResultNode>> entry : parents.entrySet()) {
			ResultNode operator = entry.getKey();
			if (!operator.isMarked()) {
				continue;
			}
			smarked.clear();
			sunmarked.clear();
			Set<ResultNode> operands = entry.getValue();
			// A position counts as unmarked only if no marked operand shares it, whatever the
			// order: A marked at 3, B unmarked at 3 and C unmarked at 7 give smarked {3} and
			// sunmarked {7}.
			for (ResultNode operand : operands) {
				int pos = operand.getMapping().getPosition();
				if (operand.isMarked()) {
					smarked.add(pos);
					sunmarked.remove(pos);
				} else if (!smarked.contains(pos)) {
					sunmarked.add(pos);
				}
			}
			if (sunmarked.isEmpty()) {
				if (!smarked.isEmpty()) {
					for (ResultNode nc : operands) {
						if (nc.isMarked()) {
							nonCandidates.add(nc);
						}
					}
				}
			} else {
				pp.reset();
				sunmarked.forEach(pp);
				if (pp.isMatched()) {
					candidates.add(operator);
					for (ResultNode candidate : operands) {
						if (candidate.isMarked()) {
							candidates.add(candidate);
						}
					}
				} else {
					for (ResultNode nc : operands) {
						if (nc.isMarked()) {
							nonCandidates.add(nc);
						}
					}
				}
			}
		}
		for (ResultNode rn : candidates) {
			if (!nonCandidates.contains(rn)) {
				rn.setMarked(false);
			}
		}
	}

	/**
	 * Climbs through each connection's parent node; the node is marked only if every parent passed
	 * has zero length, and the climb stops at a connection lacking a parent or dependent node or
	 * at a null mapping.
	 */
	private void markEmptyAncestors(ResultNode node) {
		Connection vc = node.getMapping();
		do {
			ResultNode parentNode = vc.getParentNode();
			ResultNode dependentNode = vc.getDependentNode();
			if (parentNode == null || dependentNode == null) {
				break;
			}
			// a non-empty ancestor leaves the node unmarked
			if (parentNode.getLength() != 0) {
				return;
			}
			vc = parentNode.getMapping();
		} while (vc != null);
		markNode(node);
	}

	private void markNode(ResultNode node) {
		// The early return on marked nodes ends the recursion through markEmptyAncestors.
		if (node.isMarked()) {
			return;
		}
		node.setMarked(true);
		if (node.getChildCount() > 0) {
			for (ResultNode cr : node.getChildren()) {
				if (cr.isSelected() && cr.getLength() == 0) {
					markEmptyAncestors(cr);
				}
			}
		}
		if (node.getDependentCount() > 0) {
			for (ResultNode dn : node.getDependents()) {
				if (dn.isSelected() && dn.getLength() == 0) {
					markEmptyAncestors(dn);
				}
			}
		}
		// Errors with a dependent node are skipped, while warnings are followed through any
		// counterpart and infos through their own nodes.
		for (Connection error : node.getErrors()) {
			if (error.getDependentNode() != null) {
				continue;
			}
			Connection cpv = error.getCounterpart();
			if(cpv == null){
				continue;
			}
			Iterator nodes = cpv.nodeIterator();
			while(nodes.hasNext()){
				ResultNode rn = (ResultNode) nodes.next();
				if (rn.isSelected() && rn.getLength() == 0) {
					markEmptyAncestors(rn);
				}
			}
		}
		for (Connection warning : node.getWarnings()) {
			Connection cpv = warning.getCounterpart();
			if (cpv == null) {
				continue;
			}
			Iterator nodes = cpv.nodeIterator();
			while (nodes.hasNext()) {
				ResultNode rn = (ResultNode) nodes.next();
				if (rn.isSelected() && rn.getLength() == 0) {
					markEmptyAncestors(rn);
				}
			}
		}
		for (Connection info : node.getInfos()) {
			for (Iterator<ResultNode> vi = info.nodeIterator(); vi.hasNext();) {
				ResultNode rn = vi.next();
				if (rn.isSelected() && rn.getLength() == 0) {
					markEmptyAncestors(rn);
				}
			}
		}
	}

}
