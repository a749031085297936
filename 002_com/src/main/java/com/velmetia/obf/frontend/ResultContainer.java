/*
 * Keeps the state shared by frontend results: a lazily created ordered list of child result nodes,
 * the current template registry and parse queue, preferences, statistics and fragment mappings.
 * Child membership is two-way: every add, move or remove also updates the node's container link
 * through ResultNode.setContainer, which calls back here, and each side stops the cycle when it
 * finds nothing left to change. The list operations treat a never-created list as empty and report
 * success as a boolean rather than throwing, except getChildAt. clear() drops the registry, queue,
 * children and preferences before the superclass clears its own state.
 */
package com.velmetia.obf.frontend;

import de.upb.tools.fca.FEmptyListIterator;
import de.upb.tools.fca.FLinkedList;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

import com.velmetia.obf.ast.TemplateRegistry;
import com.velmetia.obf.queue.ParseQueue;
import com.velmetia.obf.cfg.Resolver;
import com.velmetia.obf.analysis.ParseNode;

public abstract class ResultContainer extends FrontendResult {
	private final Statistics statistics;
	private final boolean cacheable;
	private final boolean complete2;
	private TemplateRegistry scope;
	private ParseQueue context;

	public ResultContainer(boolean complete2, boolean cacheable,
			IEclipsePreferences preferences) {
		this.complete2 = complete2;
		this.preferences = preferences;
		this.cacheable = cacheable;
		this.statistics = new Statistics();
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public Statistics getStatistics() {
		return statistics;
	}

	public boolean isComplete2() {
		return complete2;
	}

	public abstract boolean isRoot();

	public abstract List<ResultNode> getNodes();

	/**
	 * Compares by reference, so passing an equal but distinct registry still counts as a change
	 * and returns true.
	 */
	public boolean setSource(TemplateRegistry scope) {
		boolean changed = false;
		if (this.scope != scope) {
			this.scope = scope;
			changed = true;
		}
		return changed;
	}

	public TemplateRegistry getScope() {
		return scope;
	}

	public boolean setTarget(ParseQueue context) {
		boolean changed = false;
		if (this.context != context) {
			this.context = context;
			changed = true;
		}
		return changed;
	}

	public ParseQueue getContext() {
		return context;
	}

	/**
	 * Walks the children in list order and counts those flagged as matched; with no children it
	 * returns 0.
	 */
	public int countMatched() {
		int count = 0;
		Object current = null;
		Object previousResult = null;
		Iterator iterator = childIterator();
		while (iterator.hasNext()) {
			if (((ResultNode) iterator.next()).isMatched()) {
				count++;
			}

			previousResult = null;
		}

		return count;
	}

	/**
	 * Stays null until the first child is added; every accessor below treats null as an empty
	 * list.
	 */
	private FLinkedList<ResultNode> children;

	/**
	 * Two-way link trace: addChild(n) appends n, then n.setContainer(this) detaches n from any old
	 * container and calls addChild(n) again, which returns false because containsChild now finds
	 * n, ending the cycle. A null node or one already present returns false.
	 */
	public boolean addChild(ResultNode node) {
		boolean changed = false;

		if ((node != null) && (!containsChild(node))) {
			if (children == null) {
				children = new FLinkedList();
			}

			changed = children.add(node);
			if (changed)
				node.setContainer(this);
		}
		return changed;
	}

	/**
	 * setContainer(null) on the node calls back into removeChild, which finds the node already
	 * gone and returns false, so the cycle ends there.
	 */
	public boolean removeChild(ResultNode node) {
		boolean changed = false;

		if ((children != null) && (node != null)) {
			changed = children.remove(node);
			if (changed)
				node.setContainer((ResultContainer) null);
		}
		return changed;
	}

	public void removeAllChildren() {
		for (Iterator iterator = childIterator(); iterator.hasNext();)
			removeChild((ResultNode) iterator.next());
	}

	/**
	 * Membership uses the list's contains, so equals decides it, not identity.
	 */
	public boolean containsChild(ResultNode fragment) {
		if ((children == null) || (fragment == null)
				|| (!children.contains(fragment))) {
			return false;
		}
		return true;
	}

	public ListIterator<ResultNode> childIterator() {
		return children == null ? FEmptyListIterator.get() : children
				.listIterator();
	}

	public int getChildCount() {
		return children == null ? 0 : children.size();
	}

	public ResultNode getFirstChild() {
		if (children == null) {
			return null;
		}
		if (children.size() == 0) {
			return null;
		}
		return children.getFirst();
	}

	public ResultNode getLastChild() {
		if (children == null) {
			return null;
		}
		if (children.size() == 0) {
			return null;
		}
		return children.getLast();
	}

	/**
	 * Unlike the other accessors this throws, even on an empty container, where every index is out
	 * of range.
	 */
	public ResultNode getChildAt(int index) {
		if ((index < 0) || (index >= getChildCount())) {
			throw new IllegalArgumentException("getStartResultsAt(" + index
					+ ")");
		}
		return children.get(index);
	}

	public int indexOfChild(ResultNode node) {
		return children == null ? -1 : children.indexOf(node);
	}

	public int indexOfChildFrom(ResultNode node, int index) {
		return children == null ? -1 : children.indexOf(node, index);
	}

	public int lastIndexOfChild(ResultNode node) {
		return children == null ? -1 : children.lastIndexOf(node);
	}

	public int lastIndexOfChildFrom(ResultNode node, int index) {
		return children == null ? -1 : children.lastIndexOf(node, index);
	}

	public boolean isBefore(ResultNode node1, ResultNode node2) {
		if (children == null) {
			return false;
		}
		return children.isBefore(node1, node2);
	}

	public boolean isAfter(ResultNode node1, ResultNode node2) {
		if (children == null) {
			return false;
		}
		return children.isAfter(node1, node2);
	}

	public ResultNode getNextSibling(ResultNode node) {
		if (children == null) {
			return null;
		}
		return children.getNextOf(node);
	}

	public ResultNode getNextSiblingFrom(ResultNode node, int index) {
		if (children == null) {
			return null;
		}
		return children.getNextOf(node, index);
	}

	public ResultNode getPreviousSibling(ResultNode node) {
		if (children == null) {
			return null;
		}
		return children.getPreviousOf(node);
	}

	public ResultNode getPreviousSiblingFrom(ResultNode node, int index) {
		if (children == null) {
			return null;
		}
		return children.getPreviousOf(node, index);
	}

	/**
	 * Adjusts the target because setChildAt removes the old occurrence first. With [A,B,C],
	 * insertAfter(C, A) gives index 2 and oldIndex 0 below it, so the target stays 2: [B,C,A].
	 * insertAfter(A, C) gives target 1: [A,C,B]. If before is not a child, index is -1 and the
	 * target 0 puts the node at the front.
	 */
	public boolean insertAfter(ResultNode before, ResultNode newFragment) {
		boolean changed = false;
		if (children != null) {
			int index = children.indexOf(before);
			int oldIndex = children.indexOf(newFragment);
			changed = setChildAt(oldIndex > -1 && oldIndex < index ? index : index + 1, newFragment);
		}
		return changed;
	}

	/**
	 * With [A,B,C], insertBefore(C, A) gives index 2 and oldIndex 0 below it, so the target
	 * becomes 1: remove to [B,C], then insert to [B,A,C]. If after is not a child, index -1 makes
	 * setChildAt fail and return false.
	 */
	public boolean insertBefore(ResultNode after, ResultNode newFragment) {
		boolean changed = false;
		if (children != null) {
			int index = children.indexOf(after);
			int oldIndex = children.indexOf(newFragment);
			changed = setChildAt(oldIndex > -1 && oldIndex < index ? index - 1 : index, newFragment);
		}
		return changed;
	}

	// Inserts the node at the index, moving it there if it is already a child.
	public boolean setChildAt(int index, ResultNode node) {
		// The index is a position in the list after any old occurrence is removed. Moving a node
		// to the index it already holds returns false with no change. A new node is linked through
		// setContainer, whose call back into addChild finds it present and adds no duplicate.
		boolean changed = false;
		if (node != null) {
			if (children == null) {
				children = new FLinkedList();
			}

			int oldIndex = indexOfChild(node);
			if (oldIndex != index) {
				try {
					if (oldIndex > -1) {
						children.remove(oldIndex);
					}
					children.add(index, node);
					if (oldIndex < 0) {
						node.setContainer(this);
					}
					changed = true;
				} catch (IndexOutOfBoundsException ex) {
					// Puts a moved node back at its old position, so a failed move leaves the list
					// as it was.
					if (oldIndex > -1 && !children.contains(node)) {
						children.add(oldIndex, node);
					}
					return false;
				}
			}
		}
		return changed;
	}

	/**
	 * The index must already exist, since set throws for index >= size, including on an empty
	 * list, and then this returns false. The new node is written first and its old copy removed
	 * after, so it shifts when the copy came earlier: [A,B,C] with replaceChildAt(2, A) gives
	 * [A,B,A], then [B,A], and C is detached.
	 */
	public boolean replaceChildAt(int index, ResultNode node) {
		boolean changed = false;

		if (node != null) {
			if (children == null) {
				children = new FLinkedList();
			}

			int oldIndex = indexOfChild(node);
			if (oldIndex != index) {
				try {
					ResultNode previous = children.set(index, node);
					if (oldIndex > -1) {
						children.remove(oldIndex);
					}
					if (previous != node) {
						if (previous != null) {
							previous.setContainer((ResultContainer) null);
						}
						if (oldIndex < 0) {
							node.setContainer(this);
						}
						changed = true;
					}
				} catch (IndexOutOfBoundsException ex) {
					return false;
				}
			}
		}
		return changed;
	}

	/**
	 * Out-of-range indexes return false instead of throwing.
	 */
	public boolean removeChildAt(int index) {
		boolean changed = false;

		if ((children != null) && (index >= 0) && (index < children.size())) {
			ResultNode child = children.remove(index);
			if (child != null) {
				child.setContainer((ResultContainer) null);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Removes only when the node at that index is the very instance given, which guards against
	 * the list having changed since the index was taken.
	 */
	public boolean removeChildIf(int index, ResultNode child) {
		boolean changed = false;

		if ((children != null) && (child != null) && (index >= 0)
				&& (index < children.size())
				&& (children.get(index) == child)) {
			changed = removeChildAt(index);
		}
		return changed;
	}

	/**
	 * A start node that is not a child gives indexOf -1, so iteration begins at 0, the same as a
	 * null start.
	 */
	public ListIterator childIteratorAfter(ResultNode start) {
		ListIterator iterator = FEmptyListIterator.get();
		if ((children != null) && (start != null)) {
			int index = children.indexOf(start) + 1;
			iterator = children.listIterator(index);
		} else if ((children != null) && (start == null)) {
			iterator = children.listIterator(0);
		}
		return iterator;
	}

	/**
	 * Clamps the index into [0, size]; for example, index 10 with 3 children gives an iterator
	 * already at the end.
	 */
	public ListIterator childIteratorAt(int index) {
		return children == null ? FEmptyListIterator.get() : children
				.listIterator(Math.max(0, Math.min(index, children.size())));
	}

	public IEclipsePreferences getPreferences() {
		return preferences;
	}

	/**
	 * Private and called only from clear().
	 */
	private void setPreferences(IEclipsePreferences preferences) {
		this.preferences = preferences;
	}

	private IEclipsePreferences preferences;

	/**
	 * The registry and queue are reset through the setters, and children are detached one by one
	 * so each node's container link is also cleared.
	 */
	@Override
	public void clear() {
		setSource((TemplateRegistry) null);
		setTarget((ParseQueue) null);
		removeAllChildren();
		setPreferences(null);
		super.clear();
	}

	/**
	 * Insertion-ordered and returned live. clear() does not empty it.
	 */
	private Map<Resolver, ParseNode> fragmentMappings = new LinkedHashMap();

	public Map<Resolver, ParseNode> getFragmentMappings() {
		return fragmentMappings;
	}
}
