/*
 * Holds a #set directive that binds a Variable to an ExpressionWrapper value. It can also carry an
 * optional Rule expression, a Scope, a lazily created set of Lookup children, and lenient,
 * wrapping and enabled flags. The variable and value links are kept two-way, while the expression
 * and scope links are not. copy rebuilds a directive from copies of its linked nodes, and
 * removeYou unlinks everything before the base removal.
 */
package com.velmetia.obf.ast;

import com.velmetia.obf.factory.Assigner;
import com.velmetia.obf.factory.NodeFactory;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;
import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import java.util.Iterator;

public class SetDirective extends Node {

	private static final long serialVersionUID = 1L;
	/**
	 * These are shared by every instance and returned by getNodeFactory and getTargetFactory, so
	 * both stay null until the static setters are called.
	 */
	private static Assigner sourceFactory;
	private static Assigner targetFactory;
	private FHashSet children;
	private Rule       expression;
	private Scope  assignment;
	private boolean      wrapping;
	private boolean      enabled;
	private Variable         variable;
	private ExpressionWrapper      value;
	private boolean		 lenient;
	
	public static void setSourceFactory(Assigner f) { sourceFactory = f; }
	public static void setTargetFactory(Assigner f) { targetFactory = f; }

	@Override
	public NodeFactory<? extends Node> getNodeFactory() { return (sourceFactory); }

	@Override
	public NodeFactory<? extends Node> getTargetFactory() { return (targetFactory); }

	public SetDirective() { enabled = true; }

	@Override
	public <T extends Visitable> void accept (Visitor<T> v, T currentScope) {
		v.visit(this, currentScope);
	}

	/**
	 * variable and value are dereferenced without a check, so both must be set before copying.
	 * Lookups, scope, wrapping and enabled are not carried over, so the copy is always enabled.
	 */
	public SetDirective copy () {
		SetDirective applicant = new SetDirective();
		Variable v = variable.copy();
		applicant.adopt(v);
		applicant.setVariable(v);
		ExpressionWrapper val = value.duplicate();
		applicant.adopt(val);
		applicant.setValue(val);
		applicant.setLenient(lenient);
		if (expression != null) {
			Rule copy = expression.deepCopy();
			applicant.adopt(copy);
			applicant.setExpression(copy);
		}
		return (applicant);
	}

	/**
	 * The set is created on first use. attachTo runs only when the lookup was newly added, so null
	 * or a duplicate returns false and changes nothing.
	 */
	public boolean addLookup (Lookup child) {
		boolean tag = false;
		if (child != null) {
			if (children == null) {
				children = new FHashSet();
			}
			tag = children.add(child);
			if(tag){
				child.attachTo(this);
			}
		}
		return (tag);
	}

	public boolean removeLookup (Lookup child) {
		boolean ok = false;
		if (child != null) {
			if (children != null) {
				ok = children.remove(child);
				if(ok){
					child.detachFrom(this);
				}
			}
		}
		return (ok);
	}

	/**
	 * Each lookup goes through removeLookup, so every one is also detached from this directive.
	 */
	public void clearLookups () {
		Iterator kids = lookupIterator();
		Lookup child;
		while (kids.hasNext()) {
			child = (Lookup) kids.next();
			this.removeLookup(child);
		}
	}

	public boolean hasLookup (Lookup child) {
		return (children != null && child != null && children.contains(child));
	}
	public Iterator lookupIterator () {
		return (children == null ? FEmptyIterator.get() : children.iterator());
	}

	public int lookupCount () {
		return (children == null ? 0 : children.size());
	}

	/**
	 * Returns true only when the reference changes, and no back-link is updated.
	 */
	public boolean setExpression (Rule value) {
		boolean ok = false;
		if (expression != value) {
			Rule oldValue = expression;
			expression = value;
			ok = true;
		}
	 return (ok);
	}

	public Rule getExpression () {
		return (expression);
	}

	public boolean setScope (Scope value) {
		boolean ok = false;
		if (assignment != value) {
			Scope oldValue = assignment;
			assignment = value;
			ok = true;
		}
	 return (ok);
	}

	public Scope getScope () {
		return (assignment);
	}

	public void setWrapping (boolean value) {
		wrapping = value;
	}

	public boolean isWrapping() {
		return (wrapping);
	}

	public void setEnabled(boolean value) {
		enabled = value;
	}
	public boolean isEnabled() {
		return (enabled);
	}

	/**
	 * The field is assigned before Variable.setDirective calls back here, which ends the
	 * recursion. Example: setVariable(v) stores v, then v.setDirective(this) calls setVariable(v),
	 * sees variable == v and returns false. Clearing the field before notifying the old variable
	 * stops the same loop during detach.
	 */
	public boolean setVariable (Variable value) {
		boolean ok = false;
		if (variable != value) {
			Variable oldValue = variable;
			if (variable != null) {
				variable = null;
				oldValue.setDirective(null);
			}
			variable = value;
			if (variable != null) {
				variable.setDirective(this);
			}
			ok = true;
		}
		return (ok);
	}

	public Variable getVariable () {
		return (variable);
	}


	/**
	 * Clears the old wrapper's parent and makes this directive the parent of the new wrapper.
	 */
	public boolean setValue (ExpressionWrapper value) {
		boolean ok = false;
		if (this.value != value) {
			ExpressionWrapper oldValue = this.value;
			if (this.value != null) {
				this.value = null;
				oldValue.setParent(null);
			}
			this.value = value;
			if (this.value != null) {
				this.value.setParent(this);
			}
			ok = true;
		}
		return (ok);
	}

	public ExpressionWrapper getValue () {
		return (value);
	}
	public void setLenient(boolean value) { lenient = value; }
	public boolean isLenient() { return (lenient); }

	/**
	 * Returns an empty string unless both variable and value are set. Otherwise it renders #set(
	 * variableKey := expressionKey ).
	 */
	@Override
	public String toString () {
		int		vc  = 0;
		Object   set = null;
		Object   log = null;
		StringBuilder text = new StringBuilder();
		int     spaced = 1;
		Variable   var;
		var = this.getVariable();
		if (var == null) {
			int skipped = 0;
		} else {
			ExpressionWrapper val;
			val = this.getValue();
			if (val == null) {
				int skipped = 0;
			} else {
				text = new StringBuilder();
				text.append("#set( ");
				text.append(var.getKey());
				text.append(" := ");
				text.append(val.getExpression().getKey());
				text.append(" )");
			}
		}
		return (text.toString());
	}

	/**
	 * Lookups, the variable and the value are unlinked first, so they drop their references to
	 * this directive before the base removal.
	 */
	@Override
	public void removeYou () {
		clearLookups();
		setExpression(null);
		setScope(null);
		setVariable(null);
		setValue(null);
		super.removeYou();
	}
	@Override
	public Node copyBase () {
		return (this.copy());
	}
}
