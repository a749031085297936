/*
 * Zero-length marker placed in the element chain at the start or end of a loop. It carries the
 * loop symbol, a loop index, an optional flag, an arbitrary value and a local-variable target.
 * Element2.resolveFull steps through these markers when descending loops, and stops at them
 * otherwise.
 */
package com.velmetia.obf.tree;

import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.ast.Loop;
import com.velmetia.ast.Variable;
import com.velmetia.ast.Expressible;

public class LoopMarkerElement extends Element2 {

	private boolean end;

    private boolean optional;

	private int loopIndex;

	private Object value;

	private LocalVariableAccess target;

	public LoopMarkerElement() {
	}

	/**
	 * Copies every field, and sets the copy's parent to this marker.
	 */
	public LoopMarkerElement copy() {
		LoopMarkerElement loop = new LoopMarkerElement();
		loop.setPosition(getPosition());
		loop.setSymbol(getSymbol());
		loop.setParent(this);
		loop.setTarget(target);
		loop.setOptional(optional);
		loop.setValue(value);
		loop.setLoopIndex(loopIndex);
		loop.setEnd(end);
		return loop;
	}

	/**
	 * Also drops the target, which the base detach does not hold.
	 */
	public void detach() {
		super.detach();
		setTarget(null);
	}

	public void setEnd(boolean end) {
		this.end = end;
	}

	/**
	 * Returns true when reaching the end marker of the loop.
	 */
	public boolean isEnd() {
		// False marks a loop start; toString prints "start of" or "end of" from this flag.
		return end;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}
	
	public boolean isOptional() {
		return optional;
	}

	public Loop getLoopSymbol() {
		// Casts the symbol, so this fails when the symbol is not a Loop.
		return (Loop)getSymbol();
	}

	public void setLoopIndex(int loopIndex) {
		this.loopIndex = loopIndex;
	}
	
	public int getLoopIndex() {
		return loopIndex;
	}

	public boolean setValue(Object value) {
		boolean fireChange = false;
		if (this.value != value) {
			this.value = value;
			fireChange = true;
		}
		return fireChange;
	}

	public Object getValue() {
		return value;
	}
	

	@Override
	public int length2() {
		// Markers cover no text, so they add nothing to position arithmetic.
		return 0;
	}

	public boolean setTarget(LocalVariableAccess target) {
		boolean fireChange = false;
		if (this.target != target) {
			this.target = target;
			fireChange = true;
		}
		return fireChange;
	}

	public LocalVariableAccess getTarget() {
		return target;
	}

	public String toString() {
		Variable head = null;
		Expressible symbols = null;
		Loop loop = getLoopSymbol();
		// A marker without a symbol still prints, just with empty head and graph text.
		if (loop != null) {
			head = loop.getHead();
			symbols = loop.getGraph();	
		}
		StringBuilder builder = new StringBuilder();
    	builder.append("LoopMarkerElement at ");
    	builder.append(getPosition());
    	if (isEnd()) {
    		builder.append(", end of '");
    	} else {
    		builder.append(", start of '");
    	}
    	if (head != null) {
    		builder.append(head.getCache());
    	}
    	builder.append(" in ");
    	if (symbols != null) {
    		builder.append( symbols.getCache());
    	}
    	builder.append("'");
    	if (target != null) {
    		builder.append(" -> ");
    		builder.append(target);
    	}
    	return builder.toString();
    }

	@Override
	public void reset() {
		// Subclass fields are cleared first, then the base fields and link.
		setValue(null);
		setTarget(null);
		super.reset();
	}

}
