/*
 * Builds a tree of nodes through a movable cursor and keeps lookup tables beside it: payload to
 * registered node, node to expression, and box to owning node, all compared by identity. Callers
 * walk the tree with enterChild and ascend, registering payloads and binding boxes at the cursor.
 * They can later jump back through saved positions or restoreCrossLink. removeNamedNode prunes one
 * top-level subtree along with every table entry pointing into it, and clearAll empties
 * everything.
 */
package com.velmetia.layout.tree;

import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.obf.layout.DataProvider;
import com.velmetia.obf.layout.TextMarkers;
import com.velmetia.obf.layout.Tree;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.reporting.ErrorReporter;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectProcedure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class TreeCache<T> implements DataProvider<T>{

	private final Tree<T> root;
	/**
	 * The cursor where enterChild, registration and binding act; it starts at root and is reset to
	 * root.
	 */
	private Tree<T> current;
	private boolean crossLinkEnabled;

	public TreeCache(Tree<T> root) {
		this.root = root;
		this.current = root;
		this.savedPositions = new TIntObjectHashMap<Tree<T>>();
		this.nodesByValue = new IdentityHashMap<T, Tree<T>>();
		this.expressionsByNode = new IdentityHashMap<Tree<T>, Node>();
		this.nodesByBox = new IdentityHashMap<Node, Tree<T>>();
	}

	/**
	 * The next id handed out by savePosition; ids start at 0 and are reused only after clearAll.
	 */
	private int nextIndex = 0;
	private final TIntObjectHashMap<Tree<T>> savedPositions;

	private final Map<T, Tree<T>> nodesByValue;
	private final Map<Tree<T>, Node> expressionsByNode;
	private final Map<Node, Tree<T>> nodesByBox;

	@Override
	public void setCrossLinkEnabled(boolean crossLinkEnabled) {
		this.crossLinkEnabled = crossLinkEnabled;
	}

	@Override
	public Tree<T> getRoot() {
		return root;
	}

	@Override
	public final void attachCachedChild(T t) {
		// The payload must have been registered earlier; otherwise this throws
		// NullPointerException and adds nothing. The existing node is linked under the cursor, and
		// the cursor does not move.
		final Tree<T> node = nodesByValue.get(t);
		if(node == null){
			throw new NullPointerException();
		}
		current.softAddToChildren(node);
	}

	@Override
	public final void enterChild(T t, boolean registered) {
		// The cursor moves down to the node returned for t, so a matching ascend is needed to come
		// back up.
		current = current.addToChildren(t);
		if(registered){
			registerNode(t);
		}
	}

	@Override
	public void registerNode(T t) {
		// A second registration of the same payload overwrites the first mapping; the duplicate is
		// only logged.
		final Tree<T> mapped = nodesByValue.put(t, current);
		if (mapped != null) {
			ErrorReporter.getInstance().log(LogMessage.DUPLICATE_IN_CROSSLINK_CACHE, new Object[]{t});
		}
	}

	@Override
	public final void ascend() {
		final Tree<T> uniqueParent = current.getUniqueParent();
		current = uniqueParent;
	}

	@Override
	public final Tree<T> getCurrent() {
		return current;
	}

	@Override
	public boolean restoreCrossLink(final T t){
		// Acts only while the cursor is at root. It then moves the cursor to the parent of the
		// node registered for t, so the caller can re-enter that node. In every other case it
		// returns false and leaves the cursor where it is.
		if(current == root){
			Tree<T> mapped = nodesByValue.get(t);
			if(mapped != null){
				current = mapped.getUniqueParent();
				return true;
			}
		}
		return false;
	}

	@Override
	public void resetToRoot(){
		current = root;
	}

	@Override
	public int savePosition() {
		// Example: on a fresh cache, the first call stores the cursor under 0 and returns 0, and
		// the next call returns 1.
		this.savedPositions.put(this.nextIndex, this.current);
		return this.nextIndex++;
	}

	@Override
	public Tree<T> getSavedPosition(final int idx) {
		return savedPositions.get(idx);
	}

	@Override
	public void bindTextNode(final T node, final Literal box) {
		final Tree<T> tree = getCurrent();
		// The cursor's payload must be node itself, compared by identity; otherwise this throws
		// IllegalStateException.
		if (tree.getT() != node) {
			throw new IllegalStateException();
		}
		tree.addTextNode(box);
		nodesByBox.put(box, tree);
	}

	@Override
	public synchronized void remapBox(Node oldBox, Node newBox) {
		// Without cross-linking, this does nothing. The old box keeps its mapping, and the new box
		// maps to the same node; if the new box is a Literal, it is also added to that node's text
		// nodes.
		if (!crossLinkEnabled) {
			return;
		}
		Tree<T> currentNode = nodesByBox.get(oldBox);
		if (currentNode != null) {
			nodesByBox.put(newBox, currentNode);
			if (newBox instanceof Literal) {
				currentNode.addTextNode(((Literal) newBox));
			}
		}
	}

	@Override
	public void addEmptyText(final Literal boxFor) {
		final Tree<T> node = nodesByBox.get(boxFor);
		if(node == null){
			return;
		}
		node.addTextNode(TextMarkers.TEXT_MARKER);
	}

	/**
	 * Copies the stack in its order, skipping back over everything from an element's
	 * last occurrence to its first one, so repeated segments appear only once.
	 */
	public Stack<T> reversed(final Stack<T> stack) {
		// Trace for [a, b, c, b, d]: i=4 adds d. At i=3, b has first index 1, so i jumps to 0 and
		// c is skipped. i=0 adds a, giving [a, b, d]. indexOf compares with equals.
		final Stack<T> out = new Stack<T>();
		for (int i = stack.size() - 1; i >= 0;) {
			final T t = stack.get(i);
			out.add(0, t);
			final int indexOf = stack.indexOf(t);
			if (indexOf < i) {
				i = indexOf - 1;
			} else {
				i--;
			}
		}
		return out;
	}

	@Override
	public void rebindBox(final Node oldBox, final Node newBox) {
		// Unlike remapBox, this ignores the cross-link flag and adds no text node.
		final Tree<T> currentNode = nodesByBox.get(oldBox);
		if (currentNode != null) {
			nodesByBox.put(newBox, currentNode);
		}
		Tree<T> expressionFrom = null;
		// A linear scan; only the first expression entry holding oldBox by identity is repointed.
		for (Map.Entry<Tree<T>, Node> entry : expressionsByNode.entrySet()) {
			if (entry.getValue() == oldBox) {
				expressionFrom = entry.getKey();
				break;
			}
		}
		if(expressionFrom == null){
			return;
		}
		expressionsByNode.put(expressionFrom, newBox);
	}


	@Override
	public void putExpression(Node expression) {
		Tree<T> current = getCurrent();
		final Node put = expressionsByNode.put(current, expression);
		if (put != null) {
			ErrorReporter.getInstance().log(LogMessage.DUPLICATE_IN_EXPRESSION_CACHE, new Object[]{current});
		}
	}

	@Override
	public void putBox(Node box) {
		Tree<T> current = getCurrent();
		final Tree<T> put = nodesByBox.put(box, current);
		if (put != null) {
			ErrorReporter.getInstance().log(LogMessage.DUPLICATE_IN_EXPRESSION_CACHE, new Object[]{current});
		}
	}

	@Override
	public Node getExpression(Tree<T> node) {
		return expressionsByNode.get(node);
	}

	@Override
	public Tree<T> getNodeForBox(Node box) {
		return nodesByBox.get(box);
	}

	@Override
	public void removeNamedNode(ConnectionGroup group) {
		String name = group.getName();
		if (name == null) {
			return;
		}
		Tree<T> toRemove = null;
		// Only direct children of root are searched, and only the first child whose name matches
		// is removed.
		for (Tree<T> child : root.getChildren()) {
			if (name.equals(getQualifiedName(child.getT()))) {
				toRemove = child;
				break;
			}
		}
		if (toRemove != null) {
			// The cursor is reset because it may lie inside the subtree being pruned.
			current = root;
			root.getChildren().remove(toRemove);
			Set<Tree<T>> subtree = new HashSet<Tree<T>>();
			this.collectSubtree(toRemove, subtree);

			List<Node> removedBoxes = new ArrayList<Node>();
			// Keys are gathered first and removed afterwards, because removing entries while
			// iterating the entry set would break the iteration.
			for (Map.Entry<Node, Tree<T>> entry : nodesByBox.entrySet()) {
				if (subtree.contains(entry.getValue())) {
					removedBoxes.add(entry.getKey());
				}
			}
			for (Node removeBox : removedBoxes) {
			    nodesByBox.remove(removeBox);
			}
			// Drops saved positions that point into the removed subtree; their ids are not handed
			// out again.
			savedPositions.retainEntries(new TIntObjectProcedure<Tree<T>>() {
				@Override
				public boolean execute(int index, Tree<T> node) {
					return !subtree.contains(node);
				}
			});

		}
	}

	private void collectSubtree(Tree<T> node, Set<Tree<T>> result) {
		result.add(node);
		T payload = node.getT();
		nodesByValue.remove(payload);
		expressionsByNode.remove(node);
		for (Tree<T> child : node.getChildren()) {
			// Only children owned by this node are followed, so nodes linked here with
			// attachCachedChild keep their table entries.
			if (child.getUniqueParent() == node) {
				collectSubtree(child, result);
			}
		}
	}

	/**
	 * Defaults to toString, so a null payload throws NullPointerException.
	 */
	protected String getQualifiedName(T token) {
		return token.toString();
	}

	@Override
	public void clearAll() {
		nodesByValue.clear();
		current = root;
		root.clear();
		expressionsByNode.clear();
		// Cross-linking is switched off, and saved-position ids restart at 0.
		crossLinkEnabled = false;
		this.nextIndex = 0;
		savedPositions.clear();
		nodesByBox.clear();
	}
}
