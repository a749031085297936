package com.velmetia.obf.frontend;

import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.ast.Template;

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

/**
 * Collects dependency paths through a graph of {@link ResultNode}s. Nodes are
 * marked as visited first; {@link CycleTraverser} then walks the marked nodes
 * and {@link CycleCollector} records each path that ends at a node without a
 * predecessor and a parent.
 * 
 */
public class CycleFinder {
	
	/**
	 * Decides which nodes are followed during a {@link CycleTraverser} walk
	 * and records the completed paths.
	 */
	static final class CycleCollector extends GraphTraverser.TraversalVisitor {
		
		/**
		 * findCycles passes true, so shouldVisit rejects every node once one path is recorded,
		 * which ends the walk.
		 */
		private final boolean stopAtFirst;
		/**
		 * The collected paths.
		 */
		private final List<List<ResultNode>> cycles;
		private final Stack<ResultNode> stack;
		private final Map<ResultNode, Set<ResultNode>> successors;
		
		CycleCollector(Map<ResultNode, Set<ResultNode>> successors, boolean stopAtFirst, IProgressMonitor monitor) {
			super(monitor);
			this.stopAtFirst = stopAtFirst;
			this.successors = successors;
			this.cycles = new ArrayList<List<ResultNode>>();
			this.stack = new Stack<ResultNode>();
		}
		
		@Override
		public void onEdge(ResultNode node, ResultNode predecessor) {
			// no-op
		}
		
		@Override
		public void onPathEnd(ResultNode node) {
			// The stack runs root first. The copy is reversed so the path starts at its deepest
			// node, and copying keeps later pops from changing it.
			ArrayList<ResultNode> copy = new ArrayList<ResultNode>(stack);
			Collections.reverse(copy);
			cycles.add(copy);
		}

		@Override
		public boolean shouldVisit(ResultNode node) {
			// Cancellation only stops further descent; paths already recorded are kept.
			if (isCanceled()) {
				return false;
			}
			if (!node.isMatched()) {
				// Discard unmatched nodes
				return false;

			} else if (stopAtFirst && cycles.size() > 0) {
				// Only the first path requested
				return false;

			} else if (!node.isVisited()) {
				// Unvisited contributors don't count
				return false;

			} else if (stack.contains(node)) {
				// No backtracking
				return false;

			} else if (successors.containsKey(node)) {
				// Direct dependency edge exists
				return true;

			} else {
				// Scan the stack for a node whose rule matches this one and
				// that has this node among its successors
				ParseNode mapping = node.getMapping();
				Template targetRule = mapping.getRule();

				ParseNode current;
				Set<ResultNode> prevSuccessors;
				for (ResultNode prevNode : stack) {
					current = prevNode.getMapping();
					if (current.getRule() != targetRule) continue;

					prevSuccessors = successors.get(prevNode);
					if (prevSuccessors != null && prevSuccessors.contains(node)) {
						return true;
					}
				}
				return false;
			}
		}
		
		void push(ResultNode node) {
			if (isTracing()) {
				log("Push: " + node.toString());
			}
			stack.push(node);
		}
		
		void pop(ResultNode node) {
			ResultNode current = stack.pop();
			if (isTracing()) {
				log("Pop: " + node.toString());
			}
			// Push and pop must pair up. A mismatch means the walk left the stack unbalanced.
			if (current != node) throw new IllegalStateException();
		}
	}
	
	/**
	 * Traverser that keeps the current path on the {@link CycleCollector}'s
	 * stack.
	 */
	static class CycleTraverser extends GraphTraverser {
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void visitEdge(ResultNode node, ResultNode predecessor, TraversalVisitor visitor) {
			if (predecessor == null) return;
			if (node == predecessor) return;
			if (!visitor.shouldVisit(predecessor)) return;

			CycleCollector cycleCollector = (CycleCollector) visitor;
			// Pushing before the descent and popping after it keeps the stack equal to the current
			// path when onPathEnd fires. The stack.contains check in shouldVisit relies on this to
			// avoid endless recursion.
			cycleCollector.push(predecessor);
			visitor.indentIn();
			visitChildren(predecessor, visitor);
			visitor.indentOut();
			cycleCollector.pop(predecessor);
		}
		
	}
	
	/**
	 * Records whether some position lies outside the ranges of all given
	 * nodes.
	 */
	static final class NodeRangeProbe implements TIntProcedure {
		private final List<ResultNode> nodes;
		private boolean found;
		
		NodeRangeProbe(List<ResultNode> nodes) {
			this.nodes = nodes;
		}
		
		/**
		 * Returning false stops TIntHashSet.forEach. Containment is strict on both ends: a node at
		 * 10 with delta 5 covers 11 to 14 only. The flag is set at the first position outside
		 * every range.
		 */
		public boolean execute(int position) {
			int mappedPosition;
			for (ResultNode resultNode : this.nodes) {
				mappedPosition = resultNode.getMapping().getPosition();
				if (mappedPosition < position && mappedPosition + resultNode.getLengthDelta() > position) {
					return true;
				}
			}
			this.found = true;
			return false;
		}
		
		boolean hasFound() {
			return this.found;
		}
		
		/**
		 * The probe is reused per successor entry, so it must be reset before each forEach.
		 */
		void reset() {
			this.found = false;
		}
		
	}
	
	/**
	 * Searches for dependency paths in the use graph of the provided nodes.
	 * 
	 * @param graphRoot the container whose nodes are the roots of the search
	 * @param nodes the nodes to start marking from
	 * @param successors the successors of the nodes
	 * @param monitor a progress monitor
	 * 
	 * @return the collected paths, possibly empty
	 */
	public List<List<ResultNode>> findCycles(DefaultResultContainer graphRoot, List<ResultNode> nodes, Map<ResultNode, Set<ResultNode>> successors, IProgressMonitor monitor) {
		for (ResultNode resultNode : nodes) {
			markNode(resultNode);
		}

		// Expand the search to the graph root
		boolean expandToRoot = nodes.size() != 1 || !graphRoot.containsChild(nodes.get(0));
		
		if (expandToRoot) {
			Iterator<ResultNode> iterator = graphRoot.childIterator();
			while (iterator.hasNext()) {
				markNode(iterator.next());
			}
		}

		// Must run after all marking and before the traversal, because shouldVisit rejects
		// unvisited nodes.
		clearUnneededMarks(nodes, successors);
		CycleCollector collector = new CycleCollector(successors, true, monitor);
		CycleTraverser cycleTraverser = new CycleTraverser();
		cycleTraverser.traverse(graphRoot, collector);
		
		// The visited flags set here stay on the nodes after return.
		return collector.cycles;
	}
	
	/**
	 * Unmarks visited nodes whose unvisited successors lie outside the ranges
	 * of the given nodes, unless they are kept by another entry.
	 * 
	 * @param nodes the nodes whose ranges are probed
	 * @param successors the successors of the nodes
	 */
	private void clearUnneededMarks(List<ResultNode> nodes, Map<ResultNode, Set<ResultNode>> successors) {
		// Re-used variables:
		TIntHashSet visitedIndices = new TIntHashSet();
		// Positions of successors. A position with any visited successor never counts as
		// unvisited, whatever the order. For example, an unvisited successor at 7 followed by a
		// visited one at 7 leaves 7 only in visitedIndices.
		TIntHashSet unvisitedGroups = new TIntHashSet();
		Set<ResultNode> keep = new LinkedHashSet<ResultNode>();
		Set<ResultNode> erase = new LinkedHashSet<ResultNode>();
		NodeRangeProbe probe = new NodeRangeProbe(nodes);
		ParseNode mssMapping;
		int mssPosition;
		
		ResultNode key;
		Set<ResultNode> value;
		
		for (Map.Entry<ResultNode, Set<ResultNode>> entry : successors.entrySet()) {
			key = entry.getKey();
			// Only visited keys are analyzed.
			if (!key.isVisited()) continue;
			
			visitedIndices.clear();
			unvisitedGroups.clear();
			
			// Analyze successor node set members
			value = entry.getValue();
			for (ResultNode successor : value) {
				mssMapping = successor.getMapping();
				mssPosition = mssMapping.getPosition();
				if (successor.isVisited()) {
					visitedIndices.add(mssPosition);
					unvisitedGroups.remove(mssPosition);
				} else if (!visitedIndices.contains(mssPosition)) {
					unvisitedGroups.add(mssPosition);
				}
			}
			
			if (unvisitedGroups.isEmpty()) {
				// Nothing unvisited: keep the visited successors
				if (visitedIndices.isEmpty()) continue;
				for (ResultNode successor : value) {
					if (successor.isVisited()) {
						keep.add(successor);
					}
				}
				continue;
			}

			// At least one unvisited position present in unvisitedGroups
			probe.reset();
			unvisitedGroups.forEach(probe);
			if (probe.hasFound()) {
				// An unvisited position lies outside all node ranges: mark the
				// key and its visited successors for unmarking
				erase.add(key);
				for (ResultNode succ : value) {
					if (succ.isVisited()) {
						erase.add(succ);
					}
				}
			} else {
				// All unvisited positions lie within node ranges: keep the
				// visited successors
				for (ResultNode succ : value) {
					if (succ.isVisited()) {
						keep.add(succ);
					}
				}
			}
		}
		
		// Unmark erased nodes unless they are kept
		for (ResultNode resultNode : erase) {
			if (!keep.contains(resultNode)) {
				resultNode.setVisited(false);
			}
		}
	}
	
	/**
	 * Walks up the parent chain while the parents have no length delta, and
	 * marks the node if the chain ends at a mapping without a parent or
	 * predecessor.
	 * 
	 * @param node	the node to mark
	 */
	private void markAncestors(ResultNode node) {
		ParseNode current = node.getMapping();
		ResultNode parent, predecessor;
		do {
			parent = current.getParentNode();
			predecessor = current.getPredecessorNode();
			// Climbs only while both a parent and a predecessor exist. A parent with a non-zero
			// length delta ends the climb without marking.
			if (parent != null && predecessor != null) {
				if (parent.getLengthDelta() != 0) return;
				current = parent.getMapping();
			} else {
				current = null;
			}
		} while (current != null);
		// Calls back into markNode. The mutual recursion ends through the visited check at the
		// start of markNode.
		markNode(node);
	}
	
	/**
	 * Marks a node as visited, along with the matched nodes without length
	 * delta that are related to it through children and mappings.
	 * 
	 * @param root	the node to mark
	 */
	private void markNode(ResultNode root) {
		// The visited check comes first. It avoids repeated work and ends the recursion through
		// markAncestors.
		if (root.isVisited()) return;
		root.setVisited(true);
		if (root.getChildCount() > 0) {
			for (ResultNode child : root.getChildren()) {
				if (child.isMatched() && child.getLengthDelta() == 0) {
					markAncestors(child);
				}
			}
		}
		if (root.getDependencyChildCount() > 0) {
			for (ResultNode child : root.getDependencyChildren()) {
				if (child.isMatched() && child.getLengthDelta() == 0) {
					markAncestors(child);
				}
			}
		}
		
		for (ParseNode current : root.getInputMappings()) {
			// Input mappings that have a predecessor are skipped; output mappings below are not
			// filtered this way.
			if (current.getPredecessorNode() != null) continue;

			ParseNode parentElement = current.getParentElement();
			if (parentElement != null) {
				Iterator<ResultNode> parents = parentElement.resultNodeIterator();
				ResultNode parent;
				while (parents.hasNext()) {
					parent = parents.next();
					if (parent.isMatched() && parent.getLengthDelta() == 0) {
						markAncestors(parent);
					}
				}
			}

		}

		for (ParseNode current : root.getOutputMappings()) {
			ParseNode parentElement = current.getParentElement();
			if (parentElement != null) {
				Iterator<ResultNode> parents = parentElement.resultNodeIterator();
				ResultNode parent;
				while (parents.hasNext()) {
					parent = parents.next();
					if (parent.isMatched() && parent.getLengthDelta() == 0) {
						markAncestors(parent);
					}
				}
			}

		}

		for (ParseNode current : root.getErrorMappings()) {
			// Error mappings use their own result nodes, not those of a parent element.
			Iterator<ResultNode> parents = current.resultNodeIterator();
			ResultNode parent;
			while (parents.hasNext()) {
				parent = parents.next();
				if (parent.isMatched() && parent.getLengthDelta() == 0) {
					markAncestors(parent);
				}
			}
		}
	}

}
