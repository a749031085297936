/*
 * A string term whose text is assembled from its children: text nodes directly, expressions
 * through their cached Literal, and macro invocations as bracketed placeholders. It carries two
 * stored flags, a marked flag, a LoopNode listener set, and single links to a parent Loop, a scope
 * Loop, left and right operands, a Binding and a CallNode, using the same detach-then-attach
 * setters as AbstractNode. Two caches, the Literal from ExpressionCache and the assembled text,
 * live until invalidate. dispose releases every listener and link, the Binding included, before
 * TreeNode.dispose.
 */
package com.velmetia.ast;

import com.velmetia.expressions.ExpressionCache;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;
import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import java.util.Iterator;
import java.util.ListIterator;

public class StringValueNode extends TreeNode implements Term {
	private static final long serialVersionUID = 1L;

	/**
	 * Plain stored values, unlike AbstractNode, where these flags are fixed at false;
	 * duplicateStringNode does not carry them to the copy.
	 */
	private boolean caseSensitive;
	private boolean negated;
	private FHashSet listeners;

	/**
	 * Transient and so rebuilt lazily by getCache after deserialization, whereas literalCache is
	 * an ordinary field and is serialized with the node.
	 */
	private transient Literal literal;

	private boolean marked;

	private Loop parentLoop;
	private Loop group;
	private BinaryExpression firstOperand;
	private Binding setting;
	private BinaryExpression secondOperand;
	private CallNode quantifier;
	/**
	 * Null means the text must be rebuilt from the children; getLiteralText sets it, and only
	 * invalidate clears it.
	 */
	private String literalCache;

	public <T extends Visitable> void accept(Visitor<T> visitor, T arg) {
		visitor.visit(this, arg);
	}

	public void setFlagK(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public boolean isFlagK() {
		return caseSensitive;
	}

	public void setFlagJ(boolean negated) {
		this.negated = negated;
	}

	public boolean isFlagJ() {
		return negated;
	}

	/**
	 * Duplicates and null return false; only a newly added listener gets addNode(this).
	 */
	public boolean addReference(LoopNode listener) {
		boolean added = false;

		if (listener != null) {
			if (listeners == null) {
				listeners = new FHashSet();
			}

			added = listeners.add(listener);
			if (added) {
				listener.addNode(this);
			}
		}

		return added;
	}

	public boolean removeReference(LoopNode listener) {
		boolean removed = false;

		if (listeners != null && listener != null) {
			removed = listeners.remove(listener);
			if (removed) {
				listener.removeNode(this);
			}
		}

		return removed;
	}

	public void clearReferences() {
		Iterator iter = iterateReferences();
		while (iter.hasNext()) {
			removeReference((LoopNode) (iter.next()));
		}
	}

	public boolean hasReference(LoopNode listener) {
		if (listeners != null && listener != null) {
			if (listeners.contains(listener)) {
				return true;
			}
		}
		return false;
	}

	public Iterator iterateReferences() {
		return listeners == null ? FEmptyIterator.get() : listeners.iterator();
	}

	public int referenceCount() {
		return listeners == null ? 0 : listeners.size();
	}

	/**
	 * The copy shares the cached Literal and the marked flag and receives the children, but not
	 * the flags, listeners, links or text cache, so its text is rebuilt from the copied children.
	 */
	public StringValueNode duplicateStringNode() {
		StringValueNode dup = new StringValueNode();
		dup.literal = literal;
		dup.marked = marked;

		copyChildrenTo(dup);
		return dup;
	}

	public Literal getCache() {
		if (literal == null) {
			literal = ExpressionCache.getInstance().getExpression(this);
		}
		return literal;
	}

	public boolean setAttribute(Loop parent) {
		boolean changed = false;

		if (parentLoop != parent) {
			parentLoop = parent;
			changed = true;
		}

		return changed;
	}

	public Loop getAttribute() {
		return parentLoop;
	}

	/**
	 * Example: a TextNode child with literal ab followed by a MacroInvocation whose callee is
	 * named m yields ab[IncludedRootNodem].
	 */
	public String getLiteralText() {
		if (literalCache != null) {
			return literalCache;
		}

		StringBuilder b = new StringBuilder();
		ListIterator iter = childIterator();
		while (iter.hasNext()) {
			TreeNode child = (TreeNode) (iter.next());
			// Checks run in this order, so a child that is both a TextNode and an Expressible is
			// read as text.
			if (child instanceof TextNode) {
				b.append(((TextNode) child).getLiteral());
			} else if (child instanceof Expressible) {
				b.append(((Expressible) child).getCache().getLiteral());
			} else if (child instanceof MacroInvocation) {
				MacroInvocation invokationNode = (MacroInvocation) (child);
				b.append("[IncludedRootNode");
				b.append(invokationNode.getCallee().getName());
				b.append("]");

			} else {
				// Any other child type fails the whole call and leaves literalCache unset, so the
				// next call tries again from the start.
				throw new IllegalStateException("Unknown StringLiteral, got a '"
						+ child.getClass() + "' as child.");
			}

		}
		literalCache = b.toString();
		return literalCache;
	}

	/**
	 * Both caches must be cleared together, or getLiteralText and getCache could
	 * disagree.
	 */
	final public void invalidate() {
		literalCache = null;
		literal = null;
	}

	public void setMarked(boolean flag) {
		marked = flag;
	}

	public boolean isMarked() {
		return marked;
	}

	public boolean setScope(Loop group) {
		boolean changed = false;

		if (this.group != group) {
			final Loop origin = this.group;

			if (this.group != null) {
				this.group = null;
				origin.setGraph((Expressible) null);
			}

			this.group = group;

			if (group != null) {
				group.setGraph(this);
			}
			changed = true;
		}
		return changed;
	}

	public Loop getScope() {
		return group;
	}

	public boolean setLeft(BinaryExpression operand) {
		boolean changed = false;

		if (firstOperand != operand) {
			final BinaryExpression origin = firstOperand;

			if (firstOperand != null) {
				firstOperand = null;
				origin.setLeftOperand(null);
			}

			this.firstOperand = operand;
			if (operand != null) {
				operand.setLeftOperand(this);
			}

			changed = true;
		}
		return changed;
	}

	public BinaryExpression getLeft() {
		return firstOperand;
	}

	/**
	 * Attaches this node as the Binding's first element; the old Binding gets setFirst(null) only
	 * after the field is cleared, so a call back here finds nothing to change.
	 */
	public boolean setSetting(Binding setting) {
		boolean changed = false;

		if (this.setting != setting) {
			final Binding origin = this.setting;

			if (this.setting != null) {
				this.setting = null;
				origin.setFirst((StringValueNode) null);
			}

			this.setting = setting;
			if (setting != null) {
				setting.setFirst(this);
			}

			changed = true;
		}

		return changed;
	}

	public Binding getSetting() {
		return setting;
	}

	public boolean setRight(BinaryExpression operand) {
		boolean changed = false;

		if (secondOperand != operand) {
			final BinaryExpression origin = secondOperand;

			if (secondOperand != null) {
				secondOperand = null;
				origin.setRightOperand(null);
			}

			secondOperand = operand;
			if (operand != null) {
				operand.setRightOperand(this);
			}

			changed = true;
		}
		return changed;
	}

	public BinaryExpression getRight() {
		return secondOperand;
	}

	public boolean setExtra(CallNode quantifier) {
		boolean changed = false;

		if (this.quantifier != quantifier) {
			final CallNode origin = this.quantifier;

			if (this.quantifier != null) {
				this.quantifier = null;
				origin.setOwner((Expressible) null);
			}

			this.quantifier = quantifier;
			if (quantifier != null) {
				quantifier.setOwner(this);
			}

			changed = true;
		}
		return changed;
	}

	public CallNode getExtra() {
		return quantifier;
	}

	/**
	 * Wraps the assembled text in double quotes, so text ab becomes "ab".
	 */
	public String toText() {
		StringBuilder builder = new StringBuilder();
		builder.append("\"");
		builder.append(getLiteralText());
		builder.append("\"");
		return builder.toString();
	}

	/**
	 * Unlike AbstractNode, the Binding link is also released here.
	 */
	public void dispose() {
		clearReferences();

		setAttribute((Loop) null);
		setScope((Loop) null);
		setLeft(null);
		setSetting(null);
		setRight(null);
		setExtra(null);

		super.dispose();
	}

	public Iterator iterateChildren() {
		return childIterator();
	}

	public Expressible duplicateAsExpressible() {
		return duplicateStringNode();
	}

	public TreeNode copy() {
		return duplicateStringNode();
	}
}
