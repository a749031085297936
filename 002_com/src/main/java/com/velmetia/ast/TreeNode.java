/*
 * Base of the syntax tree: each node keeps an ordered, lazily created child list, a parent link
 * and a pair of sibling links, plus annotation warnings, rule citations and a disposal flag.
 * Parent and child links are kept consistent from either side: addChild and insertChildAt call
 * setParent, and setParent calls removeChild on the old parent and addChild on the new one. Guards
 * end these mutual calls after one round. Within this class, sibling links are set by appendChild
 * and copyChildrenTo and cleared by dispose, and findNextNode and getDeepestLastNode walk them
 * upward through the parents.
 */
package com.velmetia.ast;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FEmptyListIterator;
import de.upb.tools.fca.FHashSet;
import de.upb.tools.fca.FLinkedList;

import com.velmetia.obf.ast.Template;
import com.velmetia.obf.match.AbstractRule;
import com.velmetia.obf.rules.Rule;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;
import com.velmetia.obf.warning.Warning;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public abstract class TreeNode implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Null until the first add or insert; every reader here treats null as an empty list.
	 */
	private FLinkedList<TreeNode> children;

	/**
	 * Within this class, appendChild and copyChildrenTo set a child's previousSibling to the child
	 * added right after it, and its nextSibling to the child before it; findNextNode follows
	 * previousSibling to move forward.
	 */
	private TreeNode previousSibling;
	private TreeNode parent;
	private TreeNode nextSibling;

	private boolean marked;
	private boolean disposed;
	/**
	 * Cache filled by findLanguage on its first successful search; nothing in this class clears
	 * it.
	 */
	private Template language;
	// >> - Annotation support.
	private FHashSet annotations;
	// << - Annotation support.
	
	private List<Rule> citations;
	/**
	 * Citations grouped by an integer key; the LinkedHashMap keeps keys in first-insertion order.
	 */
	private Map<Integer, List<Rule>> indexedCitations;
	
	public abstract <T extends Visitable> void accept(Visitor<T> visitor, T argument);
	
	// >> - Match factory support.
	public AbstractRule<? extends TreeNode> getFactory() {
		// Default is no matcher; subclasses such as TextNode override it.
		return null;
	}

	public AbstractRule<? extends TreeNode> getAltFactory() {
		return null;
	}
	// << - Match factory support.

	// >> - Child nodes support.
	/**
	 * Makes a copy of this node.
	 * @return The copied node.
	 * */
	public abstract TreeNode copy();

	public final void appendChild(TreeNode newChild0) {
		// When both this node and the argument are StringValueNode, the argument itself is not
		// added; its children are appended one by one, and each is re-parented from it to this
		// node.
		if (this instanceof StringValueNode && newChild0 instanceof StringValueNode){
			Iterator it = newChild0.childIterator();
			while(it.hasNext()){
				TreeNode n0 = (TreeNode) it.next();
				appendChild(n0);
			}
			return;
		}
		TreeNode lastChild0 = getLastChild();
		if (lastChild0 != null) {
			// Links the current last child forward to the new one before adding it: the last
			// child's previousSibling becomes newChild0, and newChild0's nextSibling becomes that
			// last child.
			lastChild0.setPreviousSibling(newChild0);
		}
		addChild(newChild0);
	}

	/**
	 * Copies each child with its own copy(), keeps their order, and links consecutive copies the
	 * same way appendChild does. Copies go into copy1 through addChild, so copy1 keeps any
	 * children it already had.
	 */
	protected final void copyChildrenTo(final TreeNode copy1) {
		TreeNode previousCopy0 = null;
		if (children == null) {
			return;
		}
		for (Iterator iterator0 = children.iterator(); iterator0.hasNext();) {
			TreeNode origNode0 = (TreeNode) iterator0.next();
			TreeNode copyNode0 = origNode0.copy();
			if (previousCopy0 != null) {
				previousCopy0.setPreviousSibling(copyNode0);
			}
			copy1.addChild(copyNode0);
			previousCopy0 = copyNode0;
		}
	}

	public boolean addChild(TreeNode newChild1) {
		// Rejects null and any node already listed (contains, so equals decides). A node with
		// another parent is moved: the setParent call below detaches it from that parent first.
		if (newChild1 == null || hasChild(newChild1)) {
			return false;
		}
		if (children == null) {
			children = new FLinkedList();
		}
		boolean added0 = children.add(newChild1);
		if (added0) {
			// setParent sets the child's field to this node, then calls addChild back, which stops
			// at the hasChild check and returns false.
			newChild1.setParent(this);
		}
		return added0;
	}

	public boolean removeChild(TreeNode removed0) {
		if (children == null || removed0 == null) {
			return false;
		}
		boolean removed1 = children.remove(removed0);
		if (removed1) {
			// The child's parent field still points here, so setParent(null) clears it and calls
			// removeChild back, which finds nothing and returns false.
			removed0.setParent(null);
		}
		return removed1;
	}

	public void removeAllChildren() {
		Iterator iterator1 = childIterator();
		while (iterator1.hasNext()) {
			TreeNode node0 = (TreeNode) iterator1.next();
			removeChild(node0);
		}
	}

	public boolean hasChild(TreeNode child1) {
		if (children != null && child1 != null) {
			boolean result0 = children.contains(child1);
			if (result0) {
				return true;
			}
		}
		return false;
	}

	public ListIterator<TreeNode> childIterator() {
		if (children == null) {
			return FEmptyListIterator.get();
		}
		return children.listIterator();
	}

	public int getChildCount() {
		if (children == null) {
			return 0;
		}
		return children.size();
	}

	public TreeNode getFirstChild() {
		if (children == null) {
			return null;
		}
		if (children.size() == 0) {
			return null;
		}
		return children.getFirst();
	}

	public TreeNode getLastChild() {
		if (children == null) {
			return null;
		}
		if (children.size() == 0) {
			return null;
		}
		return children.getLast();
	}

	public TreeNode getChildAt(int index0) {
		if (index0 < 0 || index0 >= getChildCount()) {
			// This is also thrown for every index while there are no children, since the count is
			// then 0.
			throw new IllegalArgumentException("getChildrenAt(" + index0 + ")");
		}
		return children.get(index0);
	}

	public int indexOfChild(TreeNode where1) {
		if (children == null) {
			return -1;
		}
		return children.indexOf(where1);
	}

	public int indexOfChildFrom(TreeNode where2, int index1) {
		if (children == null) {
			return -1;
		}
		return children.indexOf(where2, index1);
	}

	public int lastIndexOfChild(TreeNode where3) {
		if (children == null) {
			return -1;
		}
		return children.lastIndexOf(where3);
	}

	public int lastIndexOfChildFrom(TreeNode where4, int index2) {
		if (children == null) {
			return -1;
		}
		return children.lastIndexOf(where4, index2);
	}

	public boolean isChildBefore(TreeNode node4, TreeNode node5) {
		if (children == null) {
			return false;
		}
		return children.isBefore(node4, node5);
	}

	public boolean isChildAfter(TreeNode node6, TreeNode node7) {
		if (children == null) {
			return false;
		}
		return children.isAfter(node6, node7);
	}

	public TreeNode getNextSiblingOf(TreeNode where5) {
		if (children == null) {
			return null;
		}
		return children.getNextOf(where5);
	}

	public TreeNode getNextSiblingFrom(TreeNode where6, int index3) {
		if (children == null) {
			return null;
		}
		return children.getNextOf(where6, index3);
	}

	public TreeNode getPreviousSiblingOf(TreeNode where7) {
		if (children == null) {
			return null;
		}
		return children.getPreviousOf(where7);
	}

	public TreeNode getPreviousSiblingFrom(TreeNode where8, int index4) {
		if (children == null) {
			return null;
		}
		return children.getPreviousOf(where8, index4);
	}

	public boolean insertAfter(TreeNode rel0, TreeNode newChild2) {
		boolean changed0 = false;
		if (children != null) {
			int existingPos0 = children.indexOf(rel0);
			// If rel0 is not a child, indexOf gives -1 and the increment makes it 0, so newChild2
			// goes to the front. With no child list, nothing is inserted and false is returned.
			changed0 = insertChildAt(++existingPos0, newChild2);
		}
		return changed0;
	}

	public boolean insertBefore(TreeNode rel1, TreeNode newChild3) {
		boolean changed1 = false;
		if (children != null) {
			int existingPos1 = children.indexOf(rel1);
			// If rel1 is not a child, -1 is passed on; when newChild3 is not a child either,
			// insertChildAt sees old slot -1 equal to the destination and returns false without
			// any change.
			changed1 = insertChildAt(existingPos1, newChild3);
		}
		return changed1;
	}

	public boolean insertChildAt(int destinationSlot0, final TreeNode newChild4) {
		boolean changed2 = false;
		if (newChild4 != null) {
			if (children == null) {
				children = new FLinkedList();
			}
			// An existing child is moved by removing it first, so destinationSlot0 counts
			// positions after the removal: moving a in [a,b,c] to 2 gives [b,c], then [b,c,a].
			int oldSlot0 = indexOfChild(newChild4);
			if (oldSlot0 != destinationSlot0) {
				try {
					if (oldSlot0 > -1) {
						children.remove(oldSlot0);
					}
					children.add(destinationSlot0, newChild4);
					if(oldSlot0 < 0) {
						// Only a newly added node gets its parent set; setParent detaches it from
						// any other parent, and its call back into addChild is refused by
						// hasChild.
						newChild4.setParent(this);
					}
					changed2 = true;
				} catch (IndexOutOfBoundsException indexOutOfBoundsException0) {
					if (oldSlot0 > -1) {
						// Puts a moved child back at its old slot, so a failed move leaves the
						// list as it was.
						children.add(oldSlot0, newChild4);
					}
					return false;
				}
			}
		}
		return changed2;
	}

	public boolean setChildAt(int index10, final TreeNode replace0) {
		boolean changed5 = false;
		if (replace0 != null) {
			if (children == null) {
				children = new FLinkedList();
			}
			int oldSlot10 = indexOfChild(replace0);
			if (oldSlot10 != index10) {
				try {
					// Trace for [a,b,c] and setChildAt(0, c): old slot 2; set gives [c,b,c] and
					// returns a; removing slot 2 leaves [c,b]; a then loses its parent. An
					// out-of-range index throws here before any change and gives false.
					TreeNode replacedChild0 = children.set(index10, replace0);
					if (oldSlot10 > -1) {
						// The removal comes after the set, so later items shift: for [a,b,c] and
						// setChildAt(2, a), set gives [a,b,a] and removing slot 0 leaves [b,a],
						// with a at index 1.
						children.remove(oldSlot10);
					}
					if (replacedChild0 != replace0) {
						if (replacedChild0 != null) {
							replacedChild0.setParent(null);
						}
						if(oldSlot10 < 0) {
							replace0.setParent(this);
						}
						changed5 = true;
					}
				} catch (IndexOutOfBoundsException indexOutOfBoundsException10) {
					return false;
				}
			}
		}
		return changed5;
	}

	public boolean removeChildAt(int index11) {
		boolean changed7 = false;
		// An out-of-range index, including any index on an empty or absent list, returns false
		// instead of throwing.
		if (children != null && !(index11 < 0 || index11 >= children.size())) {
			TreeNode prevChild9 = children.remove(index11);
			if (prevChild9 != null) {
				prevChild9.setParent(null);
				changed7 = true;
			}
		}
		return changed7;
	}

	public boolean removeChildIfMatches(int index12, TreeNode removed6) {
		boolean changed8 = false;
		if (children != null && removed6 != null) {
			if (!(index12 < 0 || index12 >= children.size())) {
				TreeNode sameChild10 = children.get(index12);
				// Identity comparison: the node at index12 must be this exact instance, not just
				// an equal one.
				if (sameChild10 == removed6) {
					changed8 = removeChildAt(index12);
				}
			}
		}
		return changed8;
	}
	
	public ListIterator<TreeNode> childIteratorAfter(TreeNode after2) {
		ListIterator iterator2 = FEmptyListIterator.get();
		if (children != null && after2 != null) {
			// A node that is not a child gives indexOf -1, so iteration starts at 0, the same as
			// passing null.
			iterator2 = children.listIterator(children.indexOf(after2) + 1);
		}
		else if (children != null && after2 == null){
			iterator2 = children.listIterator(0);
		}
		return iterator2;
	}
	
	public ListIterator childIteratorAt(int pos4) {
		ListIterator iterator3 = FEmptyListIterator.get();
		if (children != null) {
			// The position is clamped to 0..size: pos 10 on 3 children starts at the end, and -2
			// starts at the front.
			iterator3 = children.listIterator(Math.max(0, Math.min(pos4, children.size())));
		}
		return iterator3;
	}
	
	/**
	 * Walks up through the parents to find the following node;
	 * throws if the walk reaches the given node.
	 * */
	public TreeNode findNextNode(TreeNode boundary){
		{
			// Follows the link that appendChild points at the following sibling; a node linked to
			// itself is ignored.
			TreeNode temp0 = this.getPreviousSibling();
			if (temp0 != null && !this.equals(temp0)){
				return temp0;
			}
		}
		{
			TreeNode temp1 = this.getParent();
			if (temp1 != null && !this.equals(temp1)){
				// Reaching boundary means the next node would lie outside boundary's subtree.
				if (temp1 == boundary){
					throw new RuntimeException("CONTEXT SWITCH");
				}
				// A Block2 parent is skipped: the walk resumes at the Block2's parent, or, if that
				// is a NamedNode, at the NamedNode's parent, so neither the Block2's own link nor
				// that NamedNode's link is used. Only the immediate parent at each step is
				// compared with boundary, so the ancestors jumped over above the Block2 are never
				// compared with it.
				if (temp1 instanceof Block2){
					{
						Block2 temp2 = (Block2) temp1;
						if (temp2 != null){
							{
								TreeNode temp3 = temp2.getParent();
								if (temp3 == null || temp2.equals(temp3)){
									// A Block2 with no parent, or that is its own parent, ends the
									// walk with null.
									return null;
								}
								if (temp3 instanceof NamedNode){
									{
										NamedNode temp5 = ((NamedNode) temp3);
										return temp5.getParent() == null ? null : temp5.getParent().findNextNode(boundary);
									}
								}
								return temp3.findNextNode(boundary);
							}
						}
					}
				}
				return temp1.findNextNode(boundary);
			}
		}
		return null;
	}

	/**
	 * Same upward walk as findNextNode, but without the boundary check or the Block2 and NamedNode
	 * skips: returns the first following-sibling link found on this node or an ancestor, or null
	 * at the root.
	 */
	public TreeNode getDeepestLastNode() {
		{
			TreeNode temp0 = this.getPreviousSibling();
			if (temp0 != null && !this.equals(temp0)){
				return temp0;
			}
		}
		{
			TreeNode temp1 = this.getParent();
			if (temp1 != null && !this.equals(temp1)){
				return temp1.getDeepestLastNode();
			}
		}
		return null;
	}

	public TreeNode getNextSiblingOrParent() {
		// Returns the nextSibling link, which appendChild points at the child appended before this
		// one, and falls back to the parent; a self link is skipped.
		if (getNextSibling() != null && !equals(getNextSibling())){
			return getNextSibling();
		}
		return getParent();
	}

	public Template findLanguage() {
		// A found target is cached and returned from then on, even if the node is later moved; a
		// failed search caches nothing, so it repeats on each call.
		if (language != null){
			return language;
		}
		TreeNode node0 = null;
		Template language1 = null;
		TreeNode parent2 = null;
		node0 = this;
		while (node0 != null){
			if (node0 instanceof Reference && (language1 = ((Reference) (node0)).getTarget()) != null){
				return (language = language1);
			}
			// The walk stops at a node that is its own parent, so that one-node cycle cannot loop
			// forever.
			node0 = (parent2 = node0.getParent()) != null && !node0.equals(parent2)? parent2: null;
		}
		return null;
	}
	// << - Child nodes support.

	public boolean setPreviousSibling(TreeNode newPreviousSibling) {
		boolean changed4 = false;
		// Paired with setNextSibling: the old neighbour is unlinked after this field is cleared,
		// and the new one is linked after it is set, so each call back finds the field already
		// matching and returns false.
		if (this.previousSibling != newPreviousSibling) {
			TreeNode prevSibling4 = this.previousSibling;
			if (this.previousSibling != null) {
				this.previousSibling = null;
				prevSibling4.setNextSibling(null);
			}
			this.previousSibling = newPreviousSibling;
			if (newPreviousSibling != null) {
				newPreviousSibling.setNextSibling(this);
			}
			changed4 = true;
		}
		return changed4;
	}

	public TreeNode getPreviousSibling() {
		return previousSibling;
	}

	public boolean setParent(TreeNode newParent0) {
		boolean changed5 = false;
		if (parent != newParent0) {
			TreeNode prevParent0 = parent;
			// Clearing the field before removeChild, and setting it before addChild, is what stops
			// setParent and those two methods from calling each other without end.
			if (parent != null) {
				parent = null;
				prevParent0.removeChild(this);
			}
			parent = newParent0;
			if (newParent0 != null) {
				newParent0.addChild(this);
			}
			changed5 = true;
		}
		return changed5;
	}

	public TreeNode getParent() {
		return parent;
	}

	public boolean setNextSibling(TreeNode newNextSibling) {
		boolean changed6 = false;
		if (nextSibling != newNextSibling) {
			TreeNode prevSibling5 = nextSibling;
			if (nextSibling != null) {
				nextSibling = null;
				prevSibling5.setPreviousSibling(null);
			}
			nextSibling = newNextSibling;
			if (newNextSibling != null) {
				newNextSibling.setPreviousSibling(this);
			}
			changed6 = true;
		}
		return changed6;
	}

	public TreeNode getNextSibling() {
		return nextSibling;
	}

	public void setMarked(boolean mark0) {
		marked = mark0;
	}

	public boolean isMarked() {
		return marked;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "#" + hashCode();
	}

	// >> - Annotation support.
	public boolean addAnnotation(Warning warn0) {
		boolean changed8 = false;
		if (warn0 != null) {
			if (annotations == null) {
				annotations = new FHashSet();
			}
			changed8 = annotations.add(warn0);
		}
		return changed8;
	}

	public boolean removeAnnotation(Warning warn1) {
		boolean changed9 = false;
		if (annotations != null && warn1 != null) {
			changed9 = annotations.remove(warn1);
		}
		return changed9;
	}

	public void clearAnnotations() {
		if (annotations == null || annotations.size() <= 0) {
			return;
		}
		annotations.clear();
	}

	public boolean hasAnnotation(Warning check0) {
		if (annotations != null && check0 != null) {
			boolean result6 = annotations.contains(check0);
			if (result6) {
				return true;
			}
		}
		return false;
	}

	public Iterator annotationIterator() {
		if (annotations == null) {
			return FEmptyIterator.get();
		}
		return annotations.iterator();
	}

	public int annotationCount() {
		if (annotations == null) {
			return 0;
		}
		return annotations.size();
	}
	// << - Annotation support.

	public boolean addCitation(Rule newCitation0) {
		if (newCitation0 == null) {
			return false;
		}
		boolean changed9 = false;
		if (citations == null) {
			citations = new ArrayList();
		}
		// Duplicates are judged by equals through contains, so an equal rule is not added twice.
		if (!citations.contains(newCitation0)) {
			changed9 = citations.add(newCitation0);
			if (changed9) {
				// The cast throws ClassCastException unless this node is an Expressible, so only
				// such nodes can take citations.
				newCitation0.setOwner((Expressible) this);
			}
		}
		return changed9;
	}

	public List<Rule> getCitations() {
		return citations;
	}

	public void addIndexedCitation(Rule newIndexedCitation0, Integer index13) {
		if (indexedCitations == null) {
			indexedCitations = new LinkedHashMap();
		}
		// Unlike addCitation, there is no duplicate or null check here: the same rule can be
		// listed twice under one key, and the same Expressible cast applies.
		List indexedCitations1 = (List) indexedCitations.get(index13);
		if (indexedCitations1 == null) {
			indexedCitations1 = new ArrayList();
			indexedCitations.put(index13, indexedCitations1);
		}
		indexedCitations1.add(newIndexedCitation0);
		newIndexedCitation0.setOwner((Expressible) this);
	}

	public List<Rule> getIndexedCitations(int index14) {
		if (indexedCitations == null) {
			return null;
		}
		// The int is boxed to an Integer key; a key with no entries gives null.
		return (List) indexedCitations.get(index14);
	}

	public boolean hasIndexedCitations() {
		if (indexedCitations != null && indexedCitations.size() != 0) {
			return true;
		}
		return false;
	}

	public boolean isDisposed() {
		return disposed;
	}

	public void dispose() {
		// The flag is set first; then children are disposed recursively, before this node drops
		// its sibling links, its parent and its annotations. Citations are left in place.
		disposed = true;
		Iterator iterator2 = childIterator();
		while (iterator2.hasNext()) {
			TreeNode node1 = (TreeNode) iterator2.next();
			node1.dispose();
		}
		setPreviousSibling(null);
		setParent(null);
		setNextSibling(null);
		clearAnnotations();
	}
}
