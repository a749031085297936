/*
 * A tree node that wraps a value, points to a fixed parent, and keeps an ordered child list plus a
 * set of text nodes bound to it. Children are keyed by the identity of their wrapped value.
 * softAddToChildren replaces a child that wraps the same value or else appends, and addToChildren
 * builds the node through createLayoutNode before doing so. Both collections are created on first
 * use.
 */
package com.velmetia.layouttree;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeLayout;
import com.velmetia.obf.annotations.Keep;
import com.velmetia.ast.TextNode;
import com.velmetia.layout.LayoutNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractLayoutNode<T> implements LayoutNode<T> {
	
	public static int MAX = 0;
	
	/**
	 * The wrapped value. It may be null, which getClassName handles.
	 */
	@Keep
	private final T t;
	
	/**
	 * Null for a root. Set once in the constructor, and never changed by any re-parenting.
	 */
	@Keep
	private final LayoutNode<T> parent;
	
	@Keep
	private List<LayoutNode<T>> children;
	
	@Keep
	private Set<TextNode> textNodes;
	
	public AbstractLayoutNode(T value, LayoutNode<T> parent) {
		super();
		this.t = value;
		this.parent = parent;
	}

	public void clear() {
		// The child list object is kept but emptied, while text nodes drop to null, so
		// getTextNodes returns null afterwards.
		if (this.children != null)
			this.children.clear();
		this.textNodes = null;
	}
	
	@Keep
	public T getT() {
		return t;
	}
	
	
	@Keep
	public boolean isInlined() {
    	return false;
    }
	
	public LayoutNode<T> getUniqueParent() {
		return parent;
	}
	
	public void softAddToChildren(LayoutNode<T> newChild) {
		T key = newChild.getT();
		List<LayoutNode<T>> internalChildren = internalGetChildren();
		int sz = internalChildren.size();
		for (int i = 0; i < sz; i++) {
			LayoutNode<T> n = internalChildren.get(i);
			// Compares with ==, not equals, so equal but distinct values get separate children.
			// For children [A, B], adding a node for B replaces index 1 in place and keeps the
			// order.
			if (n.getT() == key) {
				internalChildren.set(i, newChild);
				return;
			}
		}
		internalChildren.add(newChild);
	}
	
	public LayoutNode<T> addToChildren(T value) {
		LayoutNode<T> ret = createLayoutNode(value, this);
		softAddToChildren(ret);
		return ret;
	}
	
	public LayoutNode<T> getFromChildren(T value) {
		// Returns null when no child list exists yet or when no child wraps this exact value.
		if (children == null)
			return null;
		for (LayoutNode<T> it : children) {
			if (it.getT() == value) return it;
		}
		return null;
	}
	
	public Set<TextNode> getTextNodes() {
		return textNodes;
	}
	
	public void addTextNode(TextNode child) {
		if (textNodes == null) {
			// Keeps insertion order and stores a repeated text node once.
			textNodes = new LinkedHashSet<TextNode>();
		}
		textNodes.add(child);
	}
	
	public CodeLayout createDataStore(CodeLayout parent) {
		throw new UnsupportedOperationException();
	}
	
	private List<LayoutNode<T>> internalGetChildren() {
		if (children == null)
			children = new ArrayList<LayoutNode<T>>(2);
		return children;
	}
	
	@Keep
	public Collection<LayoutNode<T>> getChildren() {
		// Returns an immutable empty set until a child exists, so callers must not add through it.
		// After that the live list comes back, and removing through it changes this node.
		if (children == null)
			return java.util.Collections.<LayoutNode<T>>emptySet();
		return children;
	}
	
	@Keep
	public String getClassName() {
		return t == null ? null : t.getClass().getSimpleName();
	}
}
