package com.velmetia.obf.frontend;

import com.velmetia.obf.analysis.ParseNode;

import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Depth-first visitor for {@link ResultNode result nodes}.
 *
 */
public class GraphTraverser {

	/**
	 * Visitor for result nodes.
	 */
	public static abstract class TraversalVisitor {
		public TraversalVisitor(IProgressMonitor monitor) {
			this.monitor = monitor;
		}
		
		public final boolean isCanceled() {
			return monitor.isCanceled();
		}
		
		/**
		 * Implement this method to make the visitor ignore the specified node.
		 * 
		 * @param node	a node to test
		 * @return true if the given node should be visited, false otherwise
		 */
		public abstract boolean shouldVisit(ResultNode node);
		
		/**
		 * Called on the visitor for each edge that is followed.
		 * 
		 * @param node	the node the edge comes from, or {@code null} for a root
		 * @param predecessor	the node reached by the edge
		 */
		public abstract void onEdge(ResultNode node, ResultNode predecessor);
		
		/**
		 * Called on the visitor for a node that has neither a predecessor nor
		 * a parent to follow.
		 */
		public abstract void onPathEnd(ResultNode node);
		
		public final void indentIn() {
			if (isTracing()) indent += INDENT_STEP;
		}
		
		public final void indentOut() {
			if (isTracing()) indent -= INDENT_STEP;
		}

		public final boolean isTracing() {
			// Always false, so indentIn and indentOut never change indent and log output has no
			// indentation.
			return false;
		}
		
		public final void log(String text) {
			StringBuilder result = new StringBuilder(indent + text.length());
			for (int ii = 0; ii < indent; ii++) {
				result.append(" ");
			}
			result.append(text);
			System.out.println(result.toString());
		}
		
		private static final int INDENT_STEP = 3;
		private final IProgressMonitor monitor;
		private int indent;
	}
	
	/**
	 * Main entry method.
	 *
	 * @param graphRoot	the container whose nodes are the roots of the walk
	 * @param visitor	a visitor for this traverse
	 */
	public void traverse(DefaultResultContainer graphRoot, TraversalVisitor visitor) {
		// Each root is reached through an edge with a null source, so onEdge sees null for roots.
		for (ResultNode current : graphRoot.getNodes()) {
			visitEdge(null, current, visitor);
		}
	}
	
	/**
	 * Stops on a null target, a self-edge or a node rejected by shouldVisit. No visited set is
	 * kept here, so ending the walk on cyclic graphs rests on shouldVisit.
	 */
	protected void visitEdge(ResultNode node, ResultNode predecessor, TraversalVisitor visitor) {
		if (predecessor == null) return;
		if (node == predecessor) return;
		if (!visitor.shouldVisit(predecessor)) return;

		visitor.onEdge(node, predecessor);
		visitChildren(predecessor, visitor);
	}
	
	/**
	 * Dispatches the visitor to this node's direct children.
	 * 
	 * @param node	a node whose direct child elements should be visited
	 * @param visitor	a visitor for this traverse
	 */
	protected void visitChildren(ResultNode node, TraversalVisitor visitor) {
		visitor.isTracing();

		// Visit the node's own predecessor and parent before those of its mappings
		ResultNode dependencyHost = node.getDependencyHost();
		ResultNode parentNode = node.getParentNode();
		
		// Holds the targets already dispatched from this node, so a mapping naming the same node
		// does not visit it twice. Null may be added as well; once it is present, a mapping
		// without a parent triggers no further onPathEnd.
		HashSet<ResultNode> encountered = new HashSet<ResultNode>();
		encountered.add(dependencyHost);
		encountered.add(parentNode);
		visitSuccessors(node, dependencyHost, parentNode, visitor);

		visitor.isTracing();
		ParseNode mapping = node.getMapping();
		@SuppressWarnings("unchecked")
		Iterator<ParseNode> mappings = mapping.childIterator();
		while (mappings.hasNext()) {
			ParseNode parseNode = mappings.next();
			ResultNode grandDependencyHost = parseNode.getPredecessorNode();
			ResultNode grandParentNode = parseNode.getParentNode();
			
			// If the predecessor is missing, only the parent is followed; a null parent leads to
			// onPathEnd. If the predecessor exists, only the predecessor is followed.
			if (grandDependencyHost == null)	{
				if (encountered.add(grandParentNode)) {
					visitSuccessors(node, null, grandParentNode, visitor);
				}
			} else {
				if (encountered.add(grandDependencyHost)) {
					visitSuccessors(node, grandDependencyHost, null, visitor);
				}
			}
		}

		@SuppressWarnings("unchecked")
		Iterator<ParseNode> dependents = mapping.dependentIterator();
		while (dependents.hasNext()) {
			ParseNode current = dependents.next();
			ResultNode producedResultNode = current.getPredecessorNode();
			if (encountered.add(producedResultNode)) {
				visitSuccessors(node, producedResultNode, null, visitor);
			}
		}
	}

	private void visitSuccessors(ResultNode node, ResultNode predecessor, ResultNode parent, TraversalVisitor visitor) {
		if (predecessor != null) {
			visitor.isTracing();
			visitEdge(node, predecessor, visitor);
		}
		if (parent != null) {
			visitor.isTracing();
			visitEdge(node, parent, visitor);
		}
		// Fires only when neither target is given, and reports the source node rather than a
		// target.
		if (parent == null && predecessor == null) {
			visitor.onPathEnd(node);
		}
	}

}
