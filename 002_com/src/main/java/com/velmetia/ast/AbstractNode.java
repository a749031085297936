/*
 * Base for leaf nodes that keep, besides their tree position, a lazily built Literal from the
 * shared ExpressionCache, a marked flag, a set of LoopNode listeners, and single links to a parent
 * Loop, a scope Loop, left and right BinaryExpression operands and a CallNode. Link setters detach
 * the old partner before attaching the new one, and they report whether anything changed. dispose
 * drops every listener and link before handing off to TreeNode. Subclasses supply cloneNode, which
 * both copy and duplicateAsExpressible return, and getValue.
 */
package com.velmetia.ast;

import com.velmetia.expressions.ExpressionCache;
import com.velmetia.expressions.Literal;
import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import java.util.Iterator;

public abstract class AbstractNode extends TreeNode implements LeafNode
{
	private static final long serialVersionUID= 1;

	/**
	 * Transient, so it is not serialized; after deserialization getCache rebuilds it on first use.
	 */
	protected transient Literal literal;
	private boolean marked;

	private Loop parentLoop;
	private Loop group;
	private BinaryExpression firstOperand;
	private BinaryExpression secondOperand;
	private CallNode quantifier;
	/**
	 * Created on the first addReference; null stands for no listeners, which iterateReferences and
	 * referenceCount treat as empty.
	 */
	private FHashSet listeners;

	public abstract AbstractNode cloneNode();

	/**
	 * The flag setters here ignore their argument and the getters always answer false; a subclass
	 * must override both pairs to keep a value.
	 */
	public void setFlagK(boolean caseSensitive) {
	}

	public boolean isFlagK() {
		return false;
	}

	public void setFlagJ(boolean not) {
	}

	public boolean isFlagJ() {
		return false;
	}

	/**
	 * A null listener, or one already in the set, returns false and is not told again; only a
	 * newly added entry calls listener.addNode(this).
	 */
	public boolean addReference(LoopNode listener) {
		boolean added= false;

		if (listener != null) {
			if (listeners == null) {
				listeners= new FHashSet();
			}

			added= listeners.add(listener);
			if (added) {
				listener.addNode(this);
			}
		}

		return added;
	}

	public boolean removeReference(LoopNode listener) {
		boolean removed= false;

		if (listeners != null && listener != null) {
			removed= listeners.remove(listener);
			if (removed) {
				listener.removeNode(this);
			}
		}

		return removed;
	}

	public void clearReferences() {
		Iterator iter= iterateReferences();
		while (iter.hasNext()) {
			removeReference((LoopNode)(iter.next()));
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
	 * Computed once and kept until invalidate clears it, so getCache only reflects later changes
	 * to the node after invalidate has been called.
	 */
	public Literal getCache() {
		if (literal == null) {
			literal= ExpressionCache.getInstance().getExpression(this);
		}
		return literal;
	}

	/**
	 * Unlike the other link setters, this one only stores the Loop and calls nothing on the old or
	 * new parent.
	 */
	public boolean setAttribute(Loop parent) {
		boolean changed= false;

		if (parentLoop != parent) {
			parentLoop= parent;
			changed= true;
		}

		return changed;
	}

	public Loop getAttribute() {
		return parentLoop;
	}

	final public void invalidate() {
		literal= null;
	}

	public void setMarked(boolean flag) {
		marked= flag;
	}

	public boolean isMarked() {
		return marked;
	}

	public boolean setScope(Loop group) {
		boolean changed= false;

		if (this.group != group) {
			final Loop origin= this.group;

			// The field is cleared before the old Loop is told, so a call that comes back into
			// setScope(null) sees no change and stops there.
			if (this.group != null) {
				this.group= null;
				origin.setGraph((Expressible)null);
			}

			this.group= group;
			if (group != null) {
				group.setGraph(this);
			}
			changed= true;
		}
		return changed;
	}

	public Loop getScope() {
		return group;
	}

	public boolean setLeft(BinaryExpression operand) {
		boolean changed= false;

		if (firstOperand != operand) {
			final BinaryExpression origin= firstOperand;

			// Same order as setScope: clear the field, call setLeftOperand(null) on the old
			// operand, then store and attach the new one.
			if (firstOperand != null) {
				firstOperand= null;
				origin.setLeftOperand(null);
			}

			this.firstOperand= operand;
			if (operand != null) {
				operand.setLeftOperand(this);
			}

			changed= true;
		}
		return changed;
	}

	public BinaryExpression getLeft() {
		return firstOperand;
	}

	public boolean setRight(BinaryExpression operand) {
		boolean changed= false;

		if (secondOperand != operand) {
			final BinaryExpression origin= secondOperand;

			if (secondOperand != null) {
				secondOperand= null;
				origin.setRightOperand(null);
			}

			secondOperand= operand;
			if (operand != null) {
				operand.setRightOperand(this);
			}

			changed= true;
		}
		return changed;
	}

	public BinaryExpression getRight() {
		return secondOperand;
	}

	public boolean setExtra(CallNode quantifier) {
		boolean changed= false;

		if (this.quantifier != quantifier) {
			final CallNode origin= this.quantifier;

			if (this.quantifier != null) {
				this.quantifier= null;
				origin.setOwner((Expressible) null);
			}

			this.quantifier= quantifier;
			if (quantifier != null) {
				quantifier.setOwner(this);
			}

			changed= true;
		}
		return changed;
	}

	public CallNode getExtra() {
		return quantifier;
	}

	abstract public Object getValue();

	/**
	 * Calling getCache here fills the Literal cache as a side effect if it was empty.
	 */
	public String toString() {
		StringBuilder buffer= new StringBuilder();
		buffer.append(super.toString());
		buffer.append(": ");
		buffer.append(getCache());
		return buffer.toString();
	}

	/**
	 * Listeners and links are released through the normal setters with null, so partners get the
	 * same detach calls as in ordinary updates, all before TreeNode.dispose runs.
	 */
	public void dispose() {
		clearReferences();

		setAttribute((Loop)null);
		setScope((Loop)null);
		setLeft(null);
		setRight(null);
		setExtra(null);

		super.dispose();
	}

	public Iterator iterateChildren() {
		return childIterator();
	}

	public Expressible duplicateAsExpressible() {
		return cloneNode();
	}

	public TreeNode copy() {
		return cloneNode();
	}

}
