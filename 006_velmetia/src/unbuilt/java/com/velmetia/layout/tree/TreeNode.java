/*
 * Provides a base tree node that holds a fixed payload and parent, and lazily creates its child
 * list and its set of text literals. Children are matched by payload identity, so adding a child
 * whose payload is already present replaces the old entry in place.
 */
package com.velmetia.layout.tree;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SymbolNode;
import com.velmetia.obf.annotation.Inspectable;
import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.layout.Tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class TreeNode<T> implements Tree<T>{

	public static int MAX = 0;

	@Inspectable
	private final T payload;
	@Inspectable
	private final Tree<T> parent;
	@Inspectable
	private List<Tree<T>> children;
	@Inspectable
	private Set<Literal> textNodes;

	public TreeNode(final T payload, final Tree<T> parent) {
		this.payload = payload;
		this.parent = parent;
	}

	@Override
	public void clear() {
		// The payload and parent are kept; the child list is emptied but kept, while the text
		// nodes are dropped entirely.
		if (children != null) {
			children.clear();
		}
		textNodes = null;
	}

	@Inspectable
	@Override
	public T getT() {
		return this.payload;
	}

	@Inspectable
	public boolean isInlined() {
		return false;
	}

	@Override
	public Tree<T> getUniqueParent() {
		return this.parent;
	}

	@Override
	public void softAddToChildren(Tree<T> child) {
		final T t2 = child.getT();
		// Scans by payload identity. A match is overwritten at its position, which preserves child
		// order, and only a new payload is appended.
		List<Tree<T>> children = this.internalGetChildren();
		final List<Tree<T>> list = children;
		for (int size = list.size(), i = 0; i < size; i++) {
			if (list.get(i).getT() == t2) {
				list.set(i, child);
				return;
			}
		}
		children.add(child);
	}

	@Override
	public Tree<T> addToChildren(final T t) {
		// The new node is built with this node as its parent before it is added.
		final Tree<T> child = this.createLayoutNode(t, this);
		this.softAddToChildren(child);
		return child;
	}

	@Override
	public Tree<T> getFromChildren(final T t) {
		if (this.children == null) {
			return null;
		}
		for (final Tree<T> child : this.children) {
			if (child.getT() == t) {
				return child;
			}
		}
		return null;
	}

	@Override
	public Set<Literal> getTextNodes() {
		// Returns null until the first addTextNode.
		return this.textNodes;
	}

	@Override
	public void addTextNode(Literal box) {
		if (textNodes == null) {
			// Insertion order is kept, and a literal already present is not added twice.
			textNodes = new LinkedHashSet<>();
		}
		textNodes.add(box);
	}

	@Override
	public SymbolNode createDataStore(SymbolNode parent){
		throw new UnsupportedOperationException();
	}

	private List<Tree<T>> internalGetChildren() {
		if (this.children == null) {
			this.children = new ArrayList<Tree<T>>(2);
		}
		return this.children;
	}

	@Inspectable
	@Override
	public Collection<Tree<T>> getChildren() {
		if (this.children == null) {
			// Returns an empty immutable set when no child was ever added, so callers must not add
			// through the result.
			return Collections.emptySet();
		}
		return this.children;
	}

	@Inspectable
	@Override
	public String getClassName() {
		return payload == null ? null : payload.getClass().getSimpleName();
	}

}
