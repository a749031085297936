package com.velmetia.ast;

import com.velmetia.expressions.ExpressionCache;
import com.velmetia.expressions.Literal;
import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import java.util.Iterator;

/**
 * Base for leaf nodes: keeps the parent loop, a lazily built literal, a marked flag, a set of
 * LoopNode listeners, and two-way links to a group, two operands and a quantifier.
 */
public abstract class AbstractNode extends TreeNode implements LeafNode
{
	private static final long serialVersionUID= 1;

	protected transient Literal literal;
	private boolean marked;

	private Loop parentLoop;
	private Loop group;
	private BinaryExpression firstOperand;
	private BinaryExpression secondOperand;
	private CallNode quantifier;
	private FHashSet listeners;

	public abstract AbstractNode cloneNode();

	public void setCaseSensitive(boolean caseSensitive) {
	}

	public boolean isCaseSensitive() {
		return false;
	}

	public void setNegated(boolean not) {
	}

	public boolean isNegated() {
		return false;
	}

	/**
	 * The set is created on first use; null or duplicate listeners return false and trigger no
	 * listenerAdded callback.
	 */
	public boolean addCitation(LoopNode listener) {
		boolean added= false;

		if (listener != null) {
			if (listeners == null) {
				listeners= new FHashSet();
			}

			added= listeners.add(listener);
			if (added) {
				listener.listenerAdded(this);
			}
		}

		return added;
	}

	public boolean removeListener(LoopNode listener) {
		boolean removed= false;

		if (listeners != null && listener != null) {
			removed= listeners.remove(listener);
			if (removed) {
				listener.listenerRemoved(this);
			}
		}

		return removed;
	}

	public void removeAllListeners() {
		Iterator iter= listenerIterator();
		while (iter.hasNext()) {
			removeListener((LoopNode)(iter.next()));
		}
	}

	public boolean hasListener(LoopNode listener) {
		if (listeners != null && listener != null) {
			if (listeners.contains(listener)) {
				return true;
			}
		}
		return false;
	}

	public Iterator listenerIterator() {
		return listeners == null ? FEmptyIterator.get() : listeners.iterator();
	}

	public int listenerCount() {
		return listeners == null ? 0 : listeners.size();
	}

	/**
	 * The literal is built once from the ExpressionCache and reused until invalidate(); being
	 * transient, it is rebuilt on first use after deserialization.
	 */
	public Literal getLiteralExpression() {
		if (literal == null) {
			literal= ExpressionCache.getInstance().invalidateAll(this);
		}
		return literal;
	}

	public boolean setParent(Loop parent) {
		boolean changed= false;

		if (parentLoop != parent) {
			parentLoop= parent;
			changed= true;
		}

		return changed;
	}

	public Loop getParentLoop() {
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

	/**
	 * The old link is cleared before the old group is told to drop its owner, so any call back
	 * into this setter sees no change and returns false instead of recursing.
	 */
	public boolean setGroup(Loop group) {
		boolean changed= false;

		if (this.group != group) {
			final Loop origin= (Loop)(this.group);

			if (this.group != null) {
				this.group= null;
				origin.setGraph((Expressible)null);
			}

			this.group= group;
			if (group != null) {
				group.setOwner(this);
			}
			changed= true;
		}
		return changed;
	}

	public Loop getGroup() {
		return group;
	}

	public boolean setFirstOperand(BinaryExpression operand) {
		boolean changed= false;

		if (firstOperand != operand) {
			final BinaryExpression origin= (BinaryExpression)(firstOperand);

			if (firstOperand != null) {
				firstOperand= null;
				origin.setOwner(null);
			}

			this.firstOperand= operand;
			if (operand != null) {
				operand.setOwner(this);
			}

			changed= true;
		}
		return changed;
	}

	public BinaryExpression getFirstOperand() {
		return firstOperand;
	}

	/**
	 * Unlike the other links, the second operand is tied back with setSecondOwner rather than
	 * setOwner.
	 */
	public boolean setSecondOperand(BinaryExpression operand) {
		boolean changed= false;

		if (secondOperand != operand) {
			final BinaryExpression origin= (BinaryExpression)(secondOperand);

			if (secondOperand != null) {
				secondOperand= null;
				origin.setSecondOwner(null);
			}

			secondOperand= operand;
			if (operand != null) {
				operand.setSecondOwner(this);
			}

			changed= true;
		}
		return changed;
	}

	public BinaryExpression getSecondOperand() {
		return secondOperand;
	}

	public boolean setQuantifier(CallNode quantifier) {
		boolean changed= false;

		if (this.quantifier != quantifier) {
			final CallNode origin= (CallNode)(this.quantifier);

			if (this.quantifier != null) {
				this.quantifier= null;
				origin.setOwner(null);
			}

			this.quantifier= quantifier;
			if (quantifier != null) {
				quantifier.setOwner(this);
			}

			changed= true;
		}
		return changed;
	}

	public CallNode getQuantifier() {
		return quantifier;
	}

	abstract public Object getValue();

	/**
	 * Calling toString builds and caches the literal as a side effect.
	 */
	public String toString() {
		StringBuilder buffer= new StringBuilder();
		buffer.append(super.toString());
		buffer.append(": ");
		buffer.append(getLiteralExpression());
		return buffer.toString();
	}

	/**
	 * Listeners and all two-way links are released before super.dispose(), so no linked node keeps
	 * this node as owner.
	 */
	public void dispose() {
		removeAllListeners();

		setParent((Loop)null);
		setGroup((Loop)null);
		setFirstOperand(null);
		setSecondOperand(null);
		setQuantifier(null);

		super.dispose();
	}

	public Iterator subExpressionIterator() {
		return childIterator();
	}

	public Expressible copyExpression() {
		return cloneNode();
	}

	public TreeNode copy() {
		return cloneNode();
	}

}
