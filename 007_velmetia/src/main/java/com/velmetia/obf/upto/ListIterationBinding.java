package com.velmetia.obf.upto;

import com.velmetia.obf.expression.SingleVariableAccess;
import com.velmetia.obf.tree.LoopMarkerElement;

/**
 * Immutable record of one loop iteration found by ListAliasResolver: its start and end markers,
 * plus the variable access whose value parseIndex reads as the index.
 */
public class ListIterationBinding {

	private final LoopMarkerElement start;
	private final LoopMarkerElement end;
	private final SingleVariableAccess header;
	
	public ListIterationBinding(LoopMarkerElement start, LoopMarkerElement end, SingleVariableAccess header) {
		this.start = start;
		this.end = end;
		this.header = header;
	}
	
	public SingleVariableAccess getHeader () {
		return header;
	}
	
	public LoopMarkerElement getStart () {
		return start;
	}
	
	public LoopMarkerElement getEnd () {
		return end;
	}
}
