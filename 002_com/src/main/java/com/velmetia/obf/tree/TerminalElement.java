/*
 * Chain element for a terminal that carries a matched value, with its rule symbol, a convention, a
 * constraint component and a local-variable target. Its length comes from the value's string form,
 * so it is -1 while no value is set. The byMatcher flag records whether the value came from a
 * matcher or from a constraint, and toString reports which. copy builds a copy whose parent is the
 * original.
 */
package com.velmetia.obf.tree;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.grammar.component.Component;
import com.velmetia.obf.constraints.TemplateUtil;
import com.velmetia.expressions.Literal;

public class TerminalElement extends Element2 {

	private boolean byMatcher;
	private LocalVariableAccess target;
    private Component constraint;
	private Convention convention;
	private com.velmetia.obf.lattice.Value value;
	
	public TerminalElement() {
	}
	
	public void setByMatcher(boolean byMatcher) {
		this.byMatcher = byMatcher;
	}
	
	public boolean isByMatcher() {
		return byMatcher;
	}
	
	@Override
	public void detach() {
		// Fields are nulled directly rather than through setters, so no change result is produced.
		super.detach();
		this.constraint = null;
		this.convention = null;
		this.target = null;
		this.value = null;
	}

	public TerminalElement copy() {
		// Only non-null fields are carried over; null ones stay at the new instance's defaults.
		TerminalElement terminal = new TerminalElement();
		terminal.setPosition(getPosition());
		terminal.setByMatcher(isByMatcher());
		// The copy's parent is the original terminal.
		terminal.setParent(this);
		if (terminal != null && !equals(terminal)) {
			com.velmetia.obf.lattice.Value terminalValue = getValue();
			if (terminalValue != null) {
				terminal.setValue(terminalValue);
			}
		}
		if (terminal != null && !equals(terminal)) {
			TreeNode rule = getSymbol();	
			if (rule != null) {
				terminal.setSymbol(rule);
			}
		}
		if (terminal != null && !equals(terminal)) {
			Convention convention = getConvention();
			if (convention != null) {
				terminal.setConvention(convention);
			}
		}
		if (terminal != null && !equals(terminal)) {
			LocalVariableAccess terminalAccess = getTarget();
			if (terminalAccess != null) {
				terminal.setTarget(terminalAccess);
			}
		}
		if (terminal != null && !equals(terminal)) {
			Component expression = getConstraint();
			if (expression != null) {
				terminal.setConstraint(expression);
			}
		}
			
		return terminal;
	}
	
	@Override
	public int length2() {
		// For example, a value whose string is "abc" gives 3; no value gives -1.
		return (value != null) ? getValue().asString().length() : -1;
	}
	
	public String getText() {
        return (getValue() == null)
                	? null
                	: getValue().asString();
	}
	
	/**
	 * Casts the symbol to Variable, and toString relies on this cast.
	 */
	public Variable getRule() {
		return (Variable)getSymbol();
	}

	public boolean setTarget(LocalVariableAccess access) {
		boolean fireChange = false;
		if (target != access) {
			target = access;
			fireChange = true;
		}
		return fireChange;
	}
	
	public LocalVariableAccess getTarget() {
		return target;
	}
	

	public boolean setConstraint(Component constraint) {
		boolean fireChange = false;
		if (this.constraint != constraint) {
			this.constraint = constraint;
			fireChange = true;
		}
		return fireChange;
	}
	
	public Component getConstraint() {
		return constraint;
	}
	

	public boolean setConvention(Convention convention) {
		boolean fireChange = false;
		if (this.convention != convention) {
			this.convention = convention;
			fireChange = true;
		}
		return fireChange;
	}
	
	public Convention getConvention() {
		return convention;
	}

    public String toString() {
    	Literal rule = getRule().getCache();
    	StringBuilder builder = new StringBuilder();
    	builder.append(super.toString());
    	builder.append(" '");
    	builder.append(rule);
    	builder.append("' => '");
    	if (value == null) {
    		builder.append("no value");
    	} else {
    		builder.append(TemplateUtil.escapeControlChars(value.asString()));
    	}
    	builder.append("'");
    	if (byMatcher) {
    		builder.append(" (by matcher)");
    	} else {
    		builder.append(" (by constraint)");
    	}
    	return builder.toString();
    }

	public boolean setValue(com.velmetia.obf.lattice.Value value) {
		boolean fireChange = false;
		if (this.value != value) {
			this.value = value;
			fireChange = true;
		}
		return fireChange;
	}
	
	public com.velmetia.obf.lattice.Value getValue() {
		return value;
	}
	
	@Override
	public void reset() {
		// Clears this class's fields through setters, then the base fields and link.
		setTarget(null);
		setConstraint(null);
		setConvention(null);
		setValue(null);
		super.reset();
	}
	
}
