/*
 * Builds and indexes a tree of layout nodes during a traversal of model values. A cursor, current,
 * is moved by the calls: setDirty descends into a child for a value, clearAll climbs to the
 * parent, and reset returns to the root. Identity maps link values to nodes and link nodes and
 * tree nodes both ways, and countNodes saves cursor positions under rising indices for getNodeAt.
 * applyEdit removes one top-level subtree from all these indices. flush clears everything and
 * disables replaceNode until setEnabled(true) is called.
 */
package com.velmetia.layouttree;

import com.velmetia.ast.TreeNode;
import com.velmetia.ast.TextNode;
import com.velmetia.layout.LayoutContext;
import com.velmetia.layout.LayoutNode;
import com.velmetia.layout.AbstractLayoutManager;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.ast.Template;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectProcedure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class TreeCache<T> implements LayoutContext<T> {
	
	private final LayoutNode<T> root;
	/**
	 * Most registration methods act on the node under this cursor, so calls must follow the
	 * traversal order.
	 */
	private LayoutNode<T> current;
	/**
	 * Gates only replaceNode, and starts false.
	 */
	private boolean enabled;
	
	private int nextIndex = 0;
	private final TIntObjectHashMap<LayoutNode<T>> savedNodes;
	/**
	 * All three maps compare keys by identity, so equal but distinct values or tree nodes are
	 * tracked separately.
	 */
	private final Map<T, LayoutNode<T>> nodesByObject;
	private final Map<LayoutNode<T>, TreeNode> expressionsByNode;
	private final Map<TreeNode, LayoutNode<T>> nodesByExpression;
	
	public TreeCache(LayoutNode<T> root) {
		super();
		this.root = root;
		this.current = root;
		this.savedNodes = new TIntObjectHashMap<LayoutNode<T>>();
		this.nodesByObject = new IdentityHashMap<>();
		this.expressionsByNode = new IdentityHashMap<>();
		this.nodesByExpression = new IdentityHashMap<>();
	}
	
	@Override
	public void setEnabled(boolean value) {
		this.enabled = value;
	}
	
	public LayoutNode<T> getNodes() {
		return root;
	}
	
	public final void removeElement(final T elem) {
		// Attaches the node recorded for elem under the cursor, replacing any child that wraps the
		// same value. The node keeps its original parent, so it ends up shared. Throws
		// NullPointerException if elem was never recorded.
		LayoutNode<T> tn = nodesByObject.get(elem);
		if (tn == null)
			throw new NullPointerException();
		current.softAddToChildren(tn);
	}
	
	@Override
	public final void setDirty(final T value, boolean dirty) {
		T key = value;
		// The cursor moves into the child even when dirty is false. Only dirty values are recorded
		// in nodesByObject, at the new cursor position.
		current = current.addToChildren(key);
		if (dirty)
			addElement(value);
	}

	@Override
	public void addElement(final T elem) {
		T key = elem;
		// put overwrites before the check, so on a duplicate the error is reported and the newest
		// node wins.
		if (nodesByObject.put(key, current) != null) {
			ErrorReporter.getInstance().report(LogMessage.DUPLICATE_IN_CROSSLINK_CACHE, new Object[] {elem});
		}
	}

	// Moves back up to the parent of the current node.
	@Override
	public final void clearAll() {
		current = current.getUniqueParent();
	}

	@Override
	public final LayoutNode<T> getRootNode() {
		return current;
	}
	
	public boolean containsElement(final T elem) {
		// Answers only from the root. From any other cursor it returns false without looking. On a
		// hit, this query also moves the cursor to the found node's parent.
		if (current != root)
			return false;
		T key = elem;
		LayoutNode<T> node = nodesByObject.get(key);
		if (node != null) {
			current = node.getUniqueParent();
			return true;
		}
		return false;
	}

	@Override
	public void reset() {
		current = root;
	}
	
	// Stores the current node under a new index and returns that index.
	@Override
	public int countNodes() {
		// Indices start at 0 and grow by one per call until flush. For example, three calls return
		// 0, 1 and 2.
		savedNodes.put(nextIndex, current);
		return nextIndex++;
	}
	
	@Override
	public LayoutNode<T> getNodeAt(int index) {
		// Returns null for an index never saved, or one removed by applyEdit.
		return savedNodes.get(index);
	}
	
	@Override
	public void bindNode(T object, TextNode p) {
		LayoutNode<T> node = getRootNode();
		// The cursor must wrap exactly this object, by identity; otherwise IllegalStateException
		// is thrown.
		if (node.getT() != object)
			throw new IllegalStateException();
		node.addTextNode(p);
		nodesByExpression.put(p, node);
	}
	
	@Override
	public synchronized void replaceNode(TreeNode oldNode, TreeNode newNode) {
		if (!enabled)
			return;
		// The old tree node keeps its entry. The new one maps to the same layout node and, if it
		// is a TextNode, is bound to it as well.
		LayoutNode<T> node = nodesByExpression.get(oldNode);
		if (node == null)
			return;
		nodesByExpression.put(newNode, node);
		if (newNode instanceof TextNode) {
			node.addTextNode((TextNode)newNode);
		}
	}
	
	@Override
	public void registerTextNode(TextNode p) {
		LayoutNode<T> node = nodesByExpression.get(p);
		if (node == null)
			return;
		// Binds the shared EMPTY_TEXT_NODE to p's layout node instead of p itself. An unknown p is
		// ignored.
		node.addTextNode(AbstractLayoutManager.EMPTY_TEXT_NODE);
	}
	
	public Stack<T> uniqueReversed(Stack<T> list) {
		// Walks the input from its top down and inserts each visited element at the bottom of a
		// new stack, so visited elements keep their input order. When the visited element also
		// occurs earlier, the walk jumps to just before that first occurrence.
		Stack<T> ret = new Stack<T>();
		int i = list.size() - 1;
		while (i >= 0) {
			T current = list.get(i);
			ret.add(0, current);
			int firstIndex = list.indexOf(current);
			if (firstIndex < i)
				i = firstIndex - 1;
			else
				i--;
		}
		return ret;
	}
	
	@Override
	public void moveNode(TreeNode src, TreeNode dst) {
		// The src entry stays in nodesByExpression, so afterwards both src and dst map to the
		// node.
		LayoutNode<T> node = nodesByExpression.get(src);
		if (node != null) {
			nodesByExpression.put(dst, node);
		}
		
		LayoutNode<T> srcNode = null;
		// A linear scan for a node whose expression is src. Only the first match is moved to dst.
		for (Map.Entry<LayoutNode<T>, TreeNode> e: expressionsByNode.entrySet()) {
			if (e.getValue() == src) {
				srcNode = e.getKey();
				break;
			}
		}
		if (srcNode == null)
			return;
		
		expressionsByNode.put(srcNode, dst);
	}
	
	@Override
	public void setSourceNode(TreeNode node) {
		LayoutNode<T> project = getRootNode();
		// A duplicate is reported, but put has already replaced the earlier entry.
		if (expressionsByNode.put(project, node) != null) {
			ErrorReporter.getInstance().report(LogMessage.DUPLICATE_IN_EXPRESSION_CACHE, new Object[] {project});
		}
	}
	
	@Override
	public void setTargetNode(TreeNode node) {
		LayoutNode<T> project = getRootNode();
		// A duplicate is reported, but put has already replaced the earlier entry.
		if (nodesByExpression.put(node, project) != null) {
			ErrorReporter.getInstance().report(LogMessage.DUPLICATE_IN_EXPRESSION_CACHE, new Object[] {project});
		}
	}
	
	@Override
	public TreeNode getExpressionFor(LayoutNode<T> project) {
		return expressionsByNode.get(project);
	}
	
	@Override
	public LayoutNode<T> getNodeFor(TreeNode expression) {
		return nodesByExpression.get(expression);
	}

	/**
	 * Finds the top-level child whose {@link #nameOf} matches the template's
	 * name, removes it from the root children, and drops all references to
	 * nodes in its subtree from the object/expression caches and the saved nodes.
	 */
	public void applyEdit(Template template) {
		String name = template.getName();
		if (name == null)
			return;
		LayoutNode<T> target = null;
		for (LayoutNode<T> c : root.getChildren()) {
			if (name.equals(nameOf(c.getT()))) {
				target = c;
				break;
			}
		}
		if (target != null) {
			// The cursor is reset first so it cannot stay inside the subtree being removed.
			current = root;
			root.getChildren().remove(target);
			
			Set<LayoutNode<T>> detached = new HashSet<LayoutNode<T>>();
			detachSubtree(target, detached);
			
			List<TreeNode> removedPoints = new ArrayList<TreeNode>();
			// Keys are collected first and removed afterwards, because removing while iterating
			// the identity map's entry set would fail.
			for (Map.Entry<TreeNode, LayoutNode<T>> e : nodesByExpression.entrySet()) {
				if (detached.contains(e.getValue()))
					removedPoints.add(e.getKey());
			}
			for (TreeNode p : removedPoints)
				nodesByExpression.remove(p);
			
			savedNodes.retainEntries(new TIntObjectProcedure<LayoutNode<T>>() {
				public boolean execute(int index, LayoutNode<T> node) {
					// Saved indices that point into the subtree are dropped. Other indices keep
					// their numbers, and nextIndex keeps counting up, so no index is reused.
					return !detached.contains(node);
				}
			});
			return;
		}
	}

	private void detachSubtree(LayoutNode<T> root, Set<LayoutNode<T>> out) {
		out.add(root);
		T rootValue = root.getT();
		// Removes the entry by value, even if that value was recorded at some other node.
		nodesByObject.remove(rootValue);
		expressionsByNode.remove(root);
		for (LayoutNode<T> c : root.getChildren()) {
			// Follows only children whose parent is this node. Nodes attached here through
			// removeElement belong to another parent and stay indexed.
			if (c.getUniqueParent() == root) {
				detachSubtree(c, out);
			}
		}
	}

	/**
	 * Name used to match a top-level child against the template's name in
	 * {@link #applyEdit}. Returning {@code null} treats the child as a non-match.
	 */
	protected String nameOf(T value) {
		// Throws NullPointerException for a null value. Subclasses can override this to match on
		// something other than toString.
		return value.toString();
	}

	@Override
	public void flush() {
		// Returns every index, the cursor, the counter, the root's children and text nodes, and
		// enabled to their starting state.
		nodesByObject.clear();
		current = root;
		root.clear();
		expressionsByNode.clear();
		enabled = false;
		nextIndex = 0;
		savedNodes.clear();
		nodesByExpression.clear();
	}
}
