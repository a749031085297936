/*
 * Walks a DefaultResultGroup depth first, starting once from each node of its node list with no
 * parent. From every entered node it follows the node's dependency and parent, then the nodes
 * named by its mapping's child and linked connections. Entered edges go to onEdge and nodes with
 * neither a dependency nor a parent go to onLeaf, while the visitor's shouldVisit decides which
 * nodes are entered at all.
 */
package com.velmetia.codegen.frontend.matching;

import com.velmetia.obf.edge.Connection;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class GraphTraverser {

	/**
	 * Apart from the direct self-edge check in visitLink, shouldVisit is the only gate on descent,
	 * so cycle and cancellation checks belong in it.
	 */
	public abstract static class Visitor {

		private final IProgressMonitor monitor;

		public Visitor(final IProgressMonitor monitor) {
			this.monitor = monitor;
		}

		public final boolean isCanceled() {
			return monitor.isCanceled();
		}

		public abstract boolean shouldVisit(ResultNode node);

		public abstract void onEdge(ResultNode from, ResultNode to);

		public abstract void onLeaf(ResultNode node);

		private static final int INDENT_STEP = 3;

		private int indent;

		/**
		 * Indent moves by INDENT_STEP only while isDebugEnabled is true; callers pair indentIn
		 * with indentOut around a descent.
		 */
		public final void indentIn() {
			if (isDebugEnabled()) {
				indent += INDENT_STEP;
			}
		}

		public final void indentOut() {
			if (isDebugEnabled()) {
				indent -= INDENT_STEP;
			}
		}

		public final boolean isDebugEnabled() {
			return false;
		}

		public final void log(String str) {
			StringBuilder sb = new StringBuilder(indent + str.length());
			for (int i = 0; i < indent; ++i) {
				sb.append(" ");
			}
			sb.append(str);
			System.out.println(sb.toString());
		}

	}

	public void traverse(DefaultResultGroup resultGroup, Visitor visitor) {
		for (ResultNode startNode : resultGroup.getNodeList()) {
			visitLink(null, startNode, visitor);
		}
	}

	protected void visitChildren(ResultNode roots, Visitor visitor) {
		visitor.isDebugEnabled();
		ResultNode dn = roots.getDependency();
		ResultNode pn = roots.getParent();
		// Seeded with the node's own dependency and parent so connections leading back to them are
		// not walked again from this node; the set is local, so another path may still reach the
		// same node.
		Set<ResultNode> visited = new HashSet<ResultNode>();
		visited.add(dn);
		visited.add(pn);
		visitPair(roots, dn, pn, visitor);
		visitor.isDebugEnabled();
		Connection c = roots.getMapping();
		for (Iterator<Connection> cr = c.childConnections(); cr.hasNext();) {
			Connection conn = cr.next();
			ResultNode tpn = conn.getDependentNode();
			ResultNode tdn = conn.getParentNode();
			// A child connection with no dependent node contributes its parent node; otherwise
			// only its dependent node is followed.
			if (tpn == null) {
				if (visited.add(tdn)) {
					visitPair(roots, null, tdn, visitor);
				}
			} else {
				if (visited.add(tpn)) {
					visitPair(roots, tpn, null, visitor);
				}
			}
		}
		for (Iterator<Connection> vc = c.linkedConnections(); vc.hasNext();) {
			ResultNode tpn = vc.next().getDependentNode();
			if (visited.add(tpn)) {
				visitPair(roots, tpn, null, visitor);
			}
		}
	}

	protected void visitLink(ResultNode parent, ResultNode node, Visitor visitor) {
		if (node == null || parent == node || !visitor.shouldVisit(node)) {
			return;
		}
		visitor.onEdge(parent, node);
		visitChildren(node, visitor);
	}

	private void visitPair(ResultNode parent, ResultNode dependent, ResultNode node, Visitor visitor) {
		if (dependent != null) {
			visitor.isDebugEnabled();
			visitLink(parent, dependent, visitor);
		}
		if (node != null) {
			visitor.isDebugEnabled();
			visitLink(parent, node, visitor);
		}
		// When both are null the parent has nothing below it and is reported as a leaf.
		if (node == null && dependent == null) {
			visitor.onLeaf(parent);
		}
	}

}
